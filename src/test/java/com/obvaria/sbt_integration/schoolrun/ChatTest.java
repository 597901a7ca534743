/*
 * Robolectric tests of the school run chat. They cover messages and typing signals passing through
 * the stub server's socket to a second socket client, history pages loading while scrolling up,
 * uploading a document into a room, and a private chat opened from the group chat keeping its live
 * socket. Chats are reached from the communications screen through openChatWith, or through the
 * group chat button. The tests wait on activity state such as isFirstDownloaded or getAllHistory,
 * and check both the screen and the stub tables read by SchoolRun.records. Each second client is
 * disconnected in a finally block, so a failed assertion does not leave it connected.
 */
package com.obvaria.sbt_integration.schoolrun;

import static com.obvaria.sbt_integration.AppDriver.click;
import static com.obvaria.sbt_integration.AppDriver.type;
import static com.obvaria.sbt_integration.AppDriver.view;
import static com.obvaria.sbt_integration.StubServerRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.github.nkzawa.socketio.client.Socket;
import com.obvaria.sbt_integration.AppDriver;
import com.obvaria.sbt_integration.StubServerRule;
import com.obvaria.sbt_integration.ui.chat.model.Message;
import com.obvaria.sbt_integration.ui.schoolrun.ChatSchoolRunActivity;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void messagesAndTypingTravelBetweenTheMembersThroughTheServer() throws Exception {
        // Socket listeners run on the client's own threads while the test thread reads this list,
        // so a copy-on-write list is used.
        List<JSONObject> atOlivia = new CopyOnWriteArrayList<>();
        Socket olivia = SchoolRun.chatClient("300");
        // Both events go into one list in arrival order: first the typing signal, then the sent
        // message.
        olivia.on("newMessage", args -> atOlivia.add((JSONObject) args[0]));
        olivia.on("isTyping", args -> atOlivia.add((JSONObject) args[0]));
        try {
            ChatSchoolRunActivity chat = openChatWith("Olivia Brown");
            // Typing starts only after the first history download has finished.
            idleUntil(chat::isFirstDownloaded);

            type(chat, "txtMessage", "On my way");
            idleUntil(() -> !atOlivia.isEmpty());
            assertEquals("Paula", atOlivia.get(0).getString("from"));
            // Typing alone, without sending, already emits isTyping to the other member.
            assertTrue(atOlivia.get(0).getBoolean("isTyping"));
            click(chat, "btnSend");
            idleUntil(() -> atOlivia.size() == 2);
            assertEquals("On my way", atOlivia.get(1).getString("text"));
            // The sent message carries the app user's id, 1.
            assertEquals(1, atOlivia.get(1).getInt("idUser"));

            olivia.emit("isTyping", new JSONObject().put("from", "Olivia").put("room", "300").put("isTyping", true));
            idleUntil(() -> view(chat, "lblIsTyping").getVisibility() == View.VISIBLE);
            olivia.emit("createMessage", message("See you at eight", 1, -1, ""));
            // New messages are placed at index 0 of the history.
            idleUntil(() -> "Olivia".equals(chat.getAllHistory().get(0).getFrom()));
            assertEquals("See you at eight", chat.getAllHistory().get(0).getText());
            // Room 300 must hold two stored messages past id 314: the one the app sent and the one
            // the second client emitted.
            assertEquals(2, SchoolRun.records("srMessages", m -> m.get("idRoom").getAsInt() == 300 && m.get("idMessage").getAsInt() > 314).size());
        } finally {
            olivia.disconnect();
        }
    }

    @Test
    public void historyPagesLoadOnceEachWhileScrollingUpToTheFirstMessage() {
        ChatSchoolRunActivity chat = openChatWith("Olivia Brown");
        RecyclerView list = view(chat, "rcMessages");
        // The first page brings 10 messages.
        idleUntil(() -> chat.getAllHistory().size() == 10);

        // A 300 px high viewport is too short to show all rows, so the scrolling below really
        // moves the list.
        layoutShort(list);
        // Scrolling down and then far up several times crosses the top repeatedly, which must not
        // request the same page again.
        for (int i = 0; i < 3; i++) {
            list.scrollBy(0, 400);
            list.scrollBy(0, -5000);
        }

        // Each poll lays the list out again and scrolls to the top until the last page is
        // reported.
        idleUntil(() -> {
            layoutShort(list);
            list.scrollBy(0, -5000);
            return chat.isLastPage();
        });
        // Scrolling after the last page must load nothing more.
        for (int i = 0; i < 5; i++) {
            list.scrollBy(0, 400);
            list.scrollBy(0, -5000);
            StubServerRule.idleUntil(() -> true);
        }
        HashSet<String> texts = new HashSet<>();
        for (Message message : chat.getAllHistory()) {
            texts.add(message.getText());
        }
        assertEquals(12, chat.getAllHistory().size());
        // Twelve messages with twelve distinct texts shows that no page was added twice.
        assertEquals(12, texts.size());
        // The oldest message sits at the end, index 11.
        assertEquals("Hi Paula, are you driving on Monday?", chat.getAllHistory().get(11).getText());
        assertEquals(3, chat.getPageSelected());
    }

    private static void layoutShort(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
    }

    @Test
    public void documentIsUploadedAndSentToTheRoom() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatSchoolRunActivity chat = openChatWith("Olivia Brown");
        idleUntil(chat::isFirstDownloaded);

        click(chat, "btnAttach");
        // Chooses option 2 of the attach chooser, which leads to the document picker.
        SchoolRun.chooseItem(2);
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The file itself is not created; its content comes from the stream registered on the
        // shadow content resolver.
        Uri document = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "timetable.pdf"));
        shadowOf(chat.getContentResolver()).registerInputStream(document, new ByteArrayInputStream("%PDF-1.4".getBytes(StandardCharsets.UTF_8)));
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));

        // Type 2 marks a document message at the top of the history.
        idleUntil(() -> chat.getAllHistory().get(0).getType() == 2);
        assertEquals("timetable.pdf", chat.getAllHistory().get(0).getNameFile());
        idleUntil(() -> !SchoolRun.records("srMessages", m -> m.get("type").getAsInt() == 2).isEmpty());
        // The stored message text is a link to the uploaded file.
        String link = SchoolRun.records("srMessages", m -> m.get("type").getAsInt() == 2).get(0).get("text").getAsString();
        assertTrue(link.endsWith("/files/timetable.pdf"));
        // The bytes served at the link must equal the bytes that were uploaded.
        assertEquals("%PDF-1.4", new String(AppDriver.served(link), StandardCharsets.UTF_8));
        assertEquals("timetable.pdf", SchoolRun.record("srFiles", "idUserapp", 1).get("name").getAsString());
    }

    @Test
    public void privateChatOpenedFromTheGroupKeepsItsLiveSocket() throws Exception {
        List<JSONObject> atOlivia = new CopyOnWriteArrayList<>();
        Socket olivia = SchoolRun.chatClient("300");
        olivia.on("isTyping", args -> atOlivia.add((JSONObject) args[0]));
        Activity comm = SchoolRun.communications("parent");
        // Waits until the communications screen has filled simpleDataRun before the group chat
        // button is tapped.
        idleUntil(() -> SchoolRun.field(comm, "simpleDataRun") != null);
        click(comm, "fbPostalChat");
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(comm).getNextStartedActivity()) != null);
        // The group chat is built from the captured intent and its controller is kept, so the
        // activity can be torn down below.
        ActivityController<ChatSchoolRunActivity> group = Robolectric.buildActivity(ChatSchoolRunActivity.class, next[0]).setup();
        idleUntil(() -> group.get().getAllHistory().size() == 3);

        int olivias = 0;
        // Finds the first message from user 300; the loop has no bound and relies on such a
        // message being among the three.
        while (group.get().getAllHistory().get(olivias).getIdUserapp() != 300) {
            olivias++;
        }
        // Taps that message's clOtherText view, then picks option 1 of the menu that opens, which
        // starts the private chat.
        SchoolRun.inRow(view(group.get(), "rcMessages"), olivias, "clOtherText").performClick();
        SchoolRun.chooseItem(1);
        ChatSchoolRunActivity privateChat = (ChatSchoolRunActivity) AppDriver.next(group.get());
        assertEquals("Olivia Brown", AppDriver.<android.widget.TextView>view(privateChat, "lblTitleRoom").getText().toString());
        assertTrue(group.get().isFinishing());
        // The group activity is destroyed, so the private chat below must work with the group
        // gone.
        group.pause().stop().destroy();

        try {
            type(privateChat, "txtMessage", "Hello");
            idleUntil(() -> !atOlivia.isEmpty());
            // A message from the second client must reach the private chat after the group's
            // teardown.
            olivia.emit("createMessage", message("Hello Paula", 1, -1, ""));
            idleUntil(() -> "Hello Paula".equals(privateChat.getAllHistory().get(0).getText()));
        } finally {
            olivia.disconnect();
        }
    }

    /** The private chat with the user, opened from the chat icon of their row in communications. */
    private static ChatSchoolRunActivity openChatWith(String name) {
        Activity comm = SchoolRun.communications("parent");
        RecyclerView list = view(comm, "recyParents");
        // Waits until the name appears in the lblName column, then taps the chat icon in that same
        // row.
        idleUntil(() -> SchoolRun.rows(list, "lblName").contains(name));
        SchoolRun.inRow(list, SchoolRun.rows(list, "lblName").indexOf(name), "imgChat").performClick();
        return (ChatSchoolRunActivity) AppDriver.next(comm);
    }

    /** A message from Olivia's phone (her membership 301 of room 300). */
    private static JSONObject message(String text, int type, int idFile, String nameFile) throws Exception {
        // idRoomUser and idUser are fixed, while type, idFile and nameFile vary; for example,
        // ("See you at eight", 1, -1, "") is a type 1 message with no file.
        return new JSONObject().put("from", "Olivia").put("text", text).put("type", type).put("idFile", idFile)
                .put("idRoomUser", 301).put("nameFile", nameFile).put("idUser", 300);
    }
}
