/*
 * Shows one event from the shared events list, picked by the "idEvent" intent extra. If the event
 * has a feedback channel and its survey is unanswered, it opens FeedbackChannelActivity with that
 * survey. onCreate must resolve event before calling clicks, which reads it throughout.
 */
package com.obvaria.sbt_integration.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.EventModel
import com.obvaria.sbt_integration.utils.events
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_event_detail.*

class EventDetailActivity : AppCompatActivity()
{
    lateinit var event : EventModel

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_detail)

        // The last matching event wins. If none matches, including when the extra is missing and
        // defaults to 0, event stays uninitialized and clicks throws
        // UninitializedPropertyAccessException.
        for(evento in events)
            if(evento.idEvent == intent.getIntExtra("idEvent",0))
                event = evento

        clicks()
    }

    private fun clicks()
    {
        imgClose.setOnClickListener {
            finish()
        }

        // An idFeedbackChannel of 0 hides the feedback icon.
        if(event.idFeedbackChannel == 0)
            imgFeedback.visibility = ImageView.GONE

        imgFeedback.setOnClickListener {
            if(!event.isSurveyAnswered)
            {
                val intent = Intent(this, FeedbackChannelActivity::class.java)
                intent.putExtra("survey", event.survey as Serializable)
                startActivity(intent)
            }
            else
            {
                StyleableToast.Builder(this)
                    .text(getString(R.string.feedback_complete))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        }

        Picasso.get()
            .load(event.img)
            .into(imgEvent)
        lblTitle.text = event.title
        lblContent.text = event.content
        // A one-day event shows a single date; otherwise the label reads "start - end".
        if(event.dateStart == event.dateEnd)
            lblDate.text = event.dateStart
        else
            lblDate.text = event.dateStart + " - " + event.dateEnd
        lblHour.text = event.hour
    }
}
