/*
 * Declares the school app's HTTP endpoints as a Retrofit service interface, and Retrofit builds
 * the implementation at runtime from the annotations. Every method returns an unstarted Call that
 * the caller must execute or enqueue once, using clone() to send it again. Form methods send their
 * arguments as urlencoded pairs, multipart methods send text, numeric and file parts, and GET
 * methods carry data only in the path. Replies come back either as a raw ResponseBody, which the
 * caller reads and closes, or as model types built by the converter on the Retrofit instance;
 * anything not in the parameters, such as the base URL and headers, comes from that instance and
 * its client. Several methods share one server path and differ only in the fields they send or the
 * type they parse the reply into.
 */
package com.obvaria.sbt_integration.utils

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.model.BookingVTC
import com.obvaria.sbt_integration.model.Card
import com.obvaria.sbt_integration.model.CardAux
import com.obvaria.sbt_integration.model.EventModel
import com.obvaria.sbt_integration.model.Login
import com.obvaria.sbt_integration.model.Notification
import com.obvaria.sbt_integration.model.PIStripe
import com.obvaria.sbt_integration.model.ResponseBooking
import com.obvaria.sbt_integration.model.RouteBooking
import com.obvaria.sbt_integration.model.RoutePoint
import com.obvaria.sbt_integration.model.Survey
import com.obvaria.sbt_integration.model.SurveyFC
import com.obvaria.sbt_integration.ui.chat.model.FileUpload
import com.obvaria.sbt_integration.ui.chat.model.Message
import com.obvaria.sbt_integration.ui.chat.model.Room
import com.obvaria.sbt_integration.ui.health.model.ChildHealth
import com.obvaria.sbt_integration.ui.health.model.HealthNote
import com.obvaria.sbt_integration.ui.news.Model.Gallery
import com.obvaria.sbt_integration.ui.news.Model.News
import com.obvaria.sbt_integration.ui.notes.model.NoteModel
import com.obvaria.sbt_integration.ui.performance.model.ChartsPerf
import com.obvaria.sbt_integration.ui.performance.model.PerformanceChild
import com.obvaria.sbt_integration.ui.performance.model.PerformanceTeacher
import com.obvaria.sbt_integration.ui.sat.model.Child
import com.obvaria.sbt_integration.ui.sat.model.Schedule
import com.obvaria.sbt_integration.ui.sat.model.Subject
import com.obvaria.sbt_integration.ui.sat.model.SubjectExcuse
import com.obvaria.sbt_integration.ui.sat.model.SubjectTeacher
import com.obvaria.sbt_integration.ui.sat.model.analytics.ChartsSat
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.ui.sbt.model.BookingListHD
import com.obvaria.sbt_integration.ui.sbt.model.BusRoute
import com.obvaria.sbt_integration.ui.sbt.model.Facility
import com.obvaria.sbt_integration.ui.sbt.model.InfoLate
import com.obvaria.sbt_integration.ui.sbt.model.InfoSbt
import com.obvaria.sbt_integration.ui.sbt.model.Route
import com.obvaria.sbt_integration.ui.sbt.model.RouteChange
import com.obvaria.sbt_integration.ui.sbt.model.RouteDropOff
import com.obvaria.sbt_integration.ui.sbt.model.RoutePrice
import com.obvaria.sbt_integration.ui.sbt.model.RouteShort
import com.obvaria.sbt_integration.ui.sbt.model.StudentRoute
import com.obvaria.sbt_integration.ui.sbt.model.StudentSimple
import com.obvaria.sbt_integration.ui.sbt.model.StudentsAbsences
import com.obvaria.sbt_integration.ui.schoolrun.model.InfoRun
import com.obvaria.sbt_integration.ui.schoolrun.model.InfoTracking
import com.obvaria.sbt_integration.ui.schoolrun.model.Request
import com.obvaria.sbt_integration.ui.schoolrun.model.ResultDriver
import com.obvaria.sbt_integration.ui.schoolrun.model.SimpleDataRun

import java.util.ArrayList

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path

/**
 * All paths are relative with no leading slash, so Retrofit resolves each one against the base
 * URL, which Retrofit requires to end in "/".
 */
interface Api {

    @POST("is_alive")
    fun postIsAlive(): retrofit2.Call<Login>
    /**
     * Sends the module name as the single form field "module" and hands back the reply unparsed.
     */
    @FormUrlEncoded
    @POST("removeNotifications")
    fun postRemoveNotifications(@Field("module") module:String): retrofit2.Call<ResponseBody>
    /**
     * The school in the path is the one logged in to, BuildConfig.idSchool.
     */
    @GET("notifications/idschool/{idschool}/device/{device}")
    fun getNotifications(@Path("device") device: String, @Path("idschool") idschool: Int = BuildConfig.idSchool): retrofit2.Call<List<Notification>>
    /**
     * Sends five form fields in parameter order; unlike getNotifications, idSchool has no default
     * here, so the caller must always pass the school id explicitly.
     */
    @FormUrlEncoded
    @POST("login")
    fun postLogin(@Field("username") username:String,
                  @Field("password") password:String,
                  @Field("token_app") token_app:String,
                  @Field("device") device:String,
                  @Field("idSchool") idSchool:Int
                  ): retrofit2.Call<Login>
    /**
     * Sends only the app token, under the same "token_app" field name that postLogin uses.
     */
    @FormUrlEncoded
    @POST("logout")
    fun postLogout(@Field("token_app") token_app:String): retrofit2.Call<ResponseBody>
    //----------------------------------------------------------------------------------------------------Health------------------------------------------------------------------
    @FormUrlEncoded
    @POST("createChat")
    fun postCreateChat(@Field("idOtherUser") idOtherUser:Int): retrofit2.Call<Room>
    /**
     * Takes no arguments, so nothing in the request itself selects the children; the reply is
     * parsed into a mutable ArrayList of ChildHealth, the same element type postGetChildrenHealt
     * returns for a class.
     */
    @GET("getChildrenHealthParent")
    fun getChildrenHealthParent(): retrofit2.Call<ArrayList<ChildHealth>>
    /**
     * emergencyNumber and dateOfBirth go out exactly as given, with no formatting here, so the
     * caller must produce whatever date and phone format the server reads.
     */
    @FormUrlEncoded
    @POST("editChildHealth")
    fun postEditChildHealth(@Field("idStudent") idStudent: Int,@Field("emergencyNumber") emergencyNumber: String,@Field("dateOfBirth") dateOfBirth: String): retrofit2.Call<ResponseBody>
    /**
     * Severity and type are sent as numeric ids, not labels; all six parameters are non-null, so
     * an empty title still goes out as "title=".
     */
    @FormUrlEncoded
    @POST("addHealthNote")
    fun postAddNoteHealth(@Field("idStudent") idStudent: Int,
                          @Field("idHealthNoteSeverity") idHealthNoteSeverity: Int,
                          @Field("idHealthNoteType") idHealthNoteType: Int,
                          @Field("title") title: String,
                          @Field("content") content: String,
                          @Field("phone") phone: String): retrofit2.Call<ResponseBody>
    /**
     * Takes the same fields as postAddNoteHealth plus idHealthNote, which names the note being
     * edited; the student id is sent as well.
     */
    @FormUrlEncoded
    @POST("editHealthNote")
    fun postEditNoteHealth(@Field("idStudent") idStudent: Int,
                           @Field("idHealthNote") idHealthNote: Int,
                           @Field("idHealthNoteSeverity") idHealthNoteSeverity: Int,
                           @Field("idHealthNoteType") idHealthNoteType: Int,
                           @Field("title") title: String,
                           @Field("content") content: String,
                           @Field("phone") phone: String): retrofit2.Call<ResponseBody>
    /**
     * Needs both the student id and the note id; the raw reply is left for the caller to check.
     */
    @FormUrlEncoded
    @POST("deleteHealthNote")
    fun postDeleteNoteHealth(@Field("idStudent") idStudent: Int, @Field("idHealthNote") idHealthNote: Int): retrofit2.Call<ResponseBody>
    /**
     * This is a POST, but it fetches data: idClass picks the class, and the reply uses the same
     * ChildHealth type as getChildrenHealthParent.
     */
    @FormUrlEncoded
    @POST("getChildrenHealthDropdown")
    fun postGetChildrenHealt(@Field("idClass") idClass: Int): retrofit2.Call<ArrayList<ChildHealth>>
    /**
     * Returns one student's notes as HealthNote items; the caller has to tell an empty list apart
     * from an error status through the Response.
     */
    @FormUrlEncoded
    @POST("getChildHealthTeacher")
    fun postGetHealthTeacher(@Field("idStudent") idStudent: Int): retrofit2.Call<ArrayList<HealthNote>>
    /**
     * Paired with postRemoveChildHealthConsent, which uses the same single idStudent field, so
     * only the endpoint path decides whether consent is given or removed.
     */
    @FormUrlEncoded
    @POST("giveChildHealthConsent")
    fun postGiveChildHealthConsent(@Field("idStudent") idStudent: Int): retrofit2.Call<ResponseBody>
    @FormUrlEncoded
    @POST("removeChildHealthConsent")
    fun postRemoveChildHealthConsent(@Field("idStudent") idStudent: Int): retrofit2.Call<ResponseBody>
    //----------------------------------------------------------------------------------------------------Users------------------------------------------------------------------
    @FormUrlEncoded
    @POST("changePassword")
    fun changePassword(@Field("password") password:String) : Call<ResponseBody>
    @FormUrlEncoded
    @POST("updateUserapp")
    fun postUpdateUser( @Field("password") password: String?,
                        @Field("name") name: String,
                        @Field("surname1")surname1: String,
                        @Field("surname2")surname2: String) : Call<ResponseBody>
    @Multipart
    @POST("createFileSr")
    fun uploadFile(@Part file: MultipartBody.Part): retrofit2.Call<FileUpload>
    //-------------------------------------------------------School Run -------------------------------------------------------
    @FormUrlEncoded
    @POST("checkVersionBooking")
    fun checkVersionBooking(@Field("version") version: Int): retrofit2.Call<ResponseBody>
    /**
     * The driver search is paged, and page, class, distance and ageChild are all non-null Ints, so
     * no filter can be left out: an unused filter still goes out with whatever value is passed.
     * The idClass argument is sent under the field name "class".
     */
    @FormUrlEncoded
    @POST("getListUsers")
    fun postGetListUsers(@Field("name") name: String,@Field("page") page: Int,@Field("class") idClass: Int,
                         @Field("distance") distance: Int,@Field("ageChild") ageChild: Int): retrofit2.Call<ArrayList<ResultDriver>>
    /**
     * idRoom is a String here, although most ids in this interface are Int; page goes out as a
     * plain number, and each element is parsed as a Message.
     */
    @FormUrlEncoded
    @POST("getHistorySr")
    fun getHistory(@Field("idRoom") idRoom: String,@Field("page") page: Int): retrofit2.Call<ArrayList<Message>>

    @FormUrlEncoded
    @POST("checkCapacityPayment2")
    fun checkCapacityBeforePay(@FieldMap fieldMap:MutableMap<String, String>): retrofit2.Call<ResponseBody>

    /**
     * Posts to insertBookingParent, the same path as postInsertBookingParent and
     * postInsertBookingHD; only postInsertBookingParent parses the reply, into ResponseBooking,
     * while this method and postInsertBookingHD leave it raw.
     */
    @FormUrlEncoded
    @POST("insertBookingParent")
    fun postInsertBookingBSG(@FieldMap fieldMap:MutableMap<String, String>): retrofit2.Call<ResponseBody>

    /**
     * amount is a Double, turned into text by Retrofit's string conversion, which defaults to
     * toString, so 10.0 goes out as "10.0" and 12.5 as "12.5"; pi and code are passed through as
     * opaque strings.
     */
    @FormUrlEncoded
    @POST("sendPIStripe")
    fun sendPIStripe(@Field("amount") amount: Double, @Field("currency") currency: String,@Field("pi") pi: String,@Field("code") code: String,@Field("id") id: Int): retrofit2.Call<ResponseBody>
    /**
     * Uses the same path and fields as sendPIStripe plus newCredit, so the server receives a
     * credit value only through this variant; newCredit is formatted like amount.
     */
    @FormUrlEncoded
    @POST("sendPIStripe")
    fun sendPIStripeWhitCredit(@Field("amount") amount: Double,
                                 @Field("currency") currency: String,
                                 @Field("pi") pi: String,
                                 @Field("code") code: String,
                                 @Field("id") id: Int,
                               @Field("newCredit") newCredit: Double): retrofit2.Call<ResponseBody>

    /**
     * Sends only amount and currency, and parses the reply into PIStripe rather than returning it
     * raw.
     */
    @FormUrlEncoded
    @POST("payIntent")
    fun payIntent(@Field("amount") amount: Double, @Field("currency") currency: String): retrofit2.Call<PIStripe>
    /**
     * Identifies the journey by idPassenger alone; no date or route is sent.
     */
    @FormUrlEncoded
    @POST("cancelJourney")
    fun postCancelJourneys(@Field("idPassenger") idPassenger:Int): retrofit2.Call<ResponseBody>
    /**
     * Coordinates are turned into decimal text with toString, for example a latitude of 40.4168 is
     * sent as "40.4168"; status is a free String that must match a value the server accepts.
     */
    @FormUrlEncoded
    @POST("changePassangersStatus")
    fun postChangePassengerStatus(@Field("latitude") latitude:Double,@Field("longitude") longitude: Double,
                                  @Field("idChild") idChild:Int,@Field("status") status: String): retrofit2.Call<ResponseBody>
    /**
     * status is a String here, while the toggle* notification methods further down send an Int
     * status.
     */
    @FormUrlEncoded
    @POST("changeRequestStatus")
    fun postChangeRequestStatus(@Field("idRequest") idRequest:Int,@Field("status") status:String): retrofit2.Call<ResponseBody>
    @FormUrlEncoded
    @POST("checkCapacityPayment")
    fun postCheckCapacityPayment(@FieldMap fieldMap:MutableMap<String, String>): retrofit2.Call<ArrayList<Int>>
    @Multipart
    @POST("setDriveSetting")
    fun postSetDriveSetting(  @Part("transportType") transportType:RequestBody,
                              @Part("postalCode") postalcode: RequestBody,
                              @Part("isTracking") isTracking: Int,
                              @Part("carMake") carMake:RequestBody,
                              @Part("carModel") carModel:RequestBody,
                              @Part("carPlate") carPlate:RequestBody,
                              @Part("carYear") carYear:RequestBody,
                              @Part("carFuelType") carFuelType:RequestBody,
                              @Part("dateStart") dateStart:RequestBody,
                              @Part("dateEnd") dateEnd:RequestBody,
                              @Part("weekdays") weekdays:RequestBody,
                              @Part("carCapacity") carCapacity:Int,
                              @Part("isShare") isShare:Int,
                              @Part signImage: MultipartBody.Part?): retrofit2.Call<ResponseBody>
    @FormUrlEncoded
    @POST("updateUserappNotificationsSettingsParent")
    fun postUpdateNotificationsSettings(@FieldMap fieldMap:MutableMap<String, String>): retrofit2.Call<ResponseBody>
    /**
     * Takes no arguments, and the reply is parsed into a single InfoLate object rather than a
     * list.
     */
    @GET("getInfoLateRoute")
    fun getInfoLate(): retrofit2.Call<InfoLate>
    /**
     * The method name differs from its path: it calls getBookings and parses each element as
     * StudentRoute.
     */
    @GET("getBookings")
    fun getRoutesAssignments(): retrofit2.Call<ArrayList<StudentRoute>>
    /**
     * Dates and weekDays are strings formatted by the caller; both stop ids and the route id are
     * sent as given.
     */
    @FormUrlEncoded
    @POST("assignStudentLateRoute")
    fun postAssignStudentLate(@Field("idStudent") idStudent: Int,@Field("idRoute") idRoute:Int,
                              @Field("idStopUp") idStopUp: Int,@Field("idStopDown") idStopDown:Int,
                              @Field("dateStart") dateStart: String,@Field("dateEnd") dateEnd:String, @Field("weekDays") weekDays:String): retrofit2.Call<ResponseBody>
    /**
     * The parameter order, idRoute before idStudent, is the reverse of postAssignStudentLate.
     * Retrofit binds by annotation name, so only the argument order at the call site matters.
     */
    @FormUrlEncoded
    @POST("unassignStudentLateRoute")
    fun postUnassignStudentLate(@Field("idRoute") idRoute:Int, @Field("idStudent") idStudent:Int): retrofit2.Call<ResponseBody>
    /**
     * GET on "card" parses a list of Card; the same path is also used as a POST by
     * postRegisterCard with a cardToken field.
     */
    @GET("card")
    fun getCards(): retrofit2.Call<List<Card>>
    @FormUrlEncoded
    @POST("cancelVtcBooking")
    fun cancelVtcBooking(@Field("idVtcBooking") idVtcBooking: Int): retrofit2.Call<ResponseBody>
    /**
     * typeTravel and weekdays are strings built by the caller, and idStop names a single stop; all
     * seven fields are non-null and always sent.
     */
    @FormUrlEncoded
    @POST("sendRequest")
    fun postSendRequest(@Field("idPassenger") idPassenger:Int,@Field("idUserDriver") idUserDriver: Int,
                        @Field("dateStart") dateStart: String,@Field("dateEnd") dateEnd: String,
                        @Field("weekdays") weekDays: String, @Field("typeTravel") typeTravel:String,
                        @Field("idStop") idStop: Int): retrofit2.Call<ResponseBody>
    /**
     * Returns SurveyFC items; the detail call postInfoSurvey takes an idSurvey and yields Survey
     * items.
     */
    @GET("get_surveys")
    fun getSurveys(): retrofit2.Call<List<SurveyFC>>
    @FormUrlEncoded
    @POST("get_info_surveys")
    fun postInfoSurvey(@Field("idSurvey") idSurvey:Int): retrofit2.Call<List<Survey>>
    @Multipart
    @POST("answerNote")
    fun postAnswerNote(@Part("idNote")idNote:Int,
                       @PartMap fieldMap:MutableMap<String, Int>,
                       @Part("reason")reason: RequestBody,
                       @Part sign: MultipartBody.Part?): retrofit2.Call<Any>
    /**
     * Despite the get prefix, this is a POST carrying idStudent; the reply is a list of BusRoute.
     */
    @FormUrlEncoded
    @POST("getArrivinglate")
    fun getArrivinglate(@Field("idStudent") idStudent: Int): retrofit2.Call<ArrayList<BusRoute>>
    @GET("getInfTracking")
    fun getInfTracking(): retrofit2.Call<InfoTracking>
    @GET("getRoutes")
    fun getRoutes(): retrofit2.Call<RouteChange>
    /**
     * A POST keyed by idStudent that returns RouteDropOff items; postSaveDropoff and
     * postUnsaveDropoff write through the saveDropoff path.
     */
    @FormUrlEncoded
    @POST("getDropoff")
    fun getDropoff(@Field("idStudent") idStudent: Int): retrofit2.Call<ArrayList<RouteDropOff>>
    /**
     * Sends the student together with the chosen idRoute; getArrivinglate returns BusRoute items
     * for the same student id.
     */
    @FormUrlEncoded
    @POST("sendArrivinglate")
    fun postSendArrivinglate(@Field("idStudent") idStudent: Int, @Field("idRoute") idRoute:Int): retrofit2.Call<ResponseBody>
    /**
     * First step of recovery by username; checkCodeForgotPassword later sends the same username
     * and idSchool along with the code and the new password.
     */
    @FormUrlEncoded
    @POST("generateCodeForgotPassword")
    fun generateCodeForgotPassword(@Field("username") username: String,@Field("idSchool") idSchool:Int): retrofit2.Call<ResponseBody>
    /**
     * Fetches a class schedule by idClass and parses it into the same Schedule type that
     * getSchedule returns.
     */
    @FormUrlEncoded
    @POST("getClass")
    fun getOtherClass(@Field("idClass") idClass: Int): retrofit2.Call<Schedule>
    /**
     * removeComplete is sent as a number, not a Boolean, alongside the date range; idException is
     * the same key that postDeleteBooking sends.
     */
    @FormUrlEncoded
    @POST("partiallyCancelAbsent")
    fun partiallyCancelAbsent(@Field("idException") idException: Int,@Field("removeComplete") removeComplete: Int,
                              @Field("dateStart") dateStart: String,@Field("dateEnd") dateEnd: String): retrofit2.Call<ResponseBody>
    /**
     * saveDropoff is also the path of postUnsaveDropoff, which sends only status and idDropoff;
     * this variant sends the student, route, status and a date range, so the set of fields tells
     * the two uses apart.
     */
    @FormUrlEncoded
    @POST("saveDropoff")
    fun postSaveDropoff(@Field("idStudent") idStudent: Int,@Field("idRoute") idRoute:Int, @Field("status") status: Int,
                        @Field("startDate") startDate: String,@Field("endDate") endDate: String): retrofit2.Call<ResponseBody>
    /**
     * Returns plain strings, not a model, so the caller must interpret each element itself.
     */
    @FormUrlEncoded
    @POST("getActualAssign")
    fun getActualAssign(@Field("idRoute") idRoute: Int,@Field("idStudent") idStudent: Int): retrofit2.Call<ArrayList<String>>
    /**
     * Posts to the same path as postSaveDropoff, but with only two fields.
     */
    @FormUrlEncoded
    @POST("saveDropoff")
    fun postUnsaveDropoff(@Field("status") status: Int,@Field("idDropoff") idDropoff: Int): retrofit2.Call<ResponseBody>
    /**
     * The method name differs from its path: it GETs getRoute and parses a list of Route.
     */
    @GET("getRoute")
    fun getRouteFromSchool(): retrofit2.Call<ArrayList<Route>>
    /**
     * postAssignAchievement and postUnassignAchievement send the same two fields; only the path
     * differs.
     */
    @FormUrlEncoded
    @POST("assignAchievement")
    fun postAssignAchievement(@Field("idAchievement") idAchievement: Int, @Field("idStudent") idStudent: Int): retrofit2.Call<ResponseBody>
    @FormUrlEncoded
    @POST("unassignAchievement")
    fun postUnassignAchievement(@Field("idAchievement") idAchievement: Int, @Field("idStudent") idStudent: Int): retrofit2.Call<ResponseBody>
    /**
     * idImage points to an image by id, so no image data is uploaded in this request.
     */
    @FormUrlEncoded
    @POST("createAchievement")
    fun postCreateAchievement(@Field("title") title: String, @Field("description") description: String, @Field("idImage") idImage: Int): retrofit2.Call<ResponseBody>
    /**
     * getAllRoutes is posted by two methods with the same routeType field; this one parses each
     * element as RouteShort and getAllRoutesAndStops parses it as RoutePrice, so both model types
     * must fit the same reply.
     */
    @FormUrlEncoded
    @POST("getAllRoutes")
    fun getAllRoutes(@Field("routeType") routeType: Int): retrofit2.Call<ArrayList<RouteShort>>
    @FormUrlEncoded
    @POST("getAllRoutes")
    fun getAllRoutesAndStops(@Field("routeType") routeType: Int): retrofit2.Call<ArrayList<RoutePrice>>
    /**
     * All four filters are required; postcode and both dates are sent unchanged as strings.
     */
    @FormUrlEncoded
    @POST("getRoutesBookingParent")
    fun postGetRoutesBookingParent(@Field("postcode") postcode: String, @Field("routeType") routeType: Int, @Field("startDate") startDate: String,
                         @Field("endDate") endDate: String): retrofit2.Call<ArrayList<RouteBooking>>
    /**
     * Parsed into RouteChange, the same type that getRoutes returns without a student id.
     */
    @FormUrlEncoded
    @POST("getRoutesAssignedStudent")
    fun postGetRoutesAssigned(@Field("idStudent") idStudent: Int): retrofit2.Call<RouteChange>
    /**
     * Sends email and school; signUpSr then posts the code together with email, password, name and
     * idSchool.
     */
    @FormUrlEncoded
    @POST("generateCodeSr")
    fun generateCodeSr(@Field("email") email: String,@Field("idSchool") idSchool:Int): retrofit2.Call<ResponseBody>
    /**
     * The method name differs from its path: the request goes to signInSr.
     */
    @FormUrlEncoded
    @POST("signInSr")
    fun signUpSr(@Field("email") email: String,
                 @Field("password") password: String,
                 @Field("name") name: String,
                 @Field("code") code: String,
                 @Field("idSchool") idSchool: Int
    ): retrofit2.Call<ResponseBody>
    /**
     * Both the AM and PM route ids are sent on every call, so this method cannot change one of
     * them alone.
     */
    @FormUrlEncoded
    @POST("updateChoosenRoute")
    fun updateChoosenRoute(@Field("idRouteAM") idRouteAM: Int, @Field("idRoutePM") idRoutePM: Int): retrofit2.Call<ResponseBody>
    /**
     * Follows the same unnamed-part rule as uploadFile, but leaves the reply raw.
     */
    @Multipart
    @POST("updateUserappImg")
    fun postUpdateUserImg(@Part file: MultipartBody.Part): retrofit2.Call<ResponseBody>
    @GET("getInfSchoolRun")
    fun getInfSchoolRun(): retrofit2.Call<InfoRun>

    @GET("getFacilities")
    fun getFacilities(): retrofit2.Call<ArrayList<Facility>>

    /**
     * Finishes the recovery started by generateCodeForgotPassword: the code and the new password
     * go in one request together with username and idSchool.
     */
    @FormUrlEncoded
    @POST("checkCodeForgotPassword")
    fun checkCodeForgotPassword(@Field("username") username: String,@Field("idSchool") idSchool:Int,@Field("code") code: String,@Field("password") password: String): retrofit2.Call<ResponseBody>
    /**
     * getBookingsChild is fetched by two methods: this one parses BookingListHD items, while
     * getBookingListHDRaw returns the unparsed body for the caller to read.
     */
    @GET("getBookingsChild")
    fun getBookingListHD(): retrofit2.Call<ArrayList<BookingListHD>>

    @GET("getBookingsChild")
    fun getBookingListHDRaw(): retrofit2.Call<ResponseBody>
    /**
     * Each toggle* method sends one Int status to its own path; the status is a number, not a
     * Boolean.
     */
    @FormUrlEncoded
    @POST("toggleOneStopAwayNotifications")
    fun postOneStopAwayNotification(@Field("status") status: Int): retrofit2.Call<ResponseBody>
    @FormUrlEncoded
    @POST("toggleChildStateChangeNotifications")
    fun postChildStateNotification(@Field("status") status: Int): retrofit2.Call<ResponseBody>
    @FormUrlEncoded
    @POST("toggleRouteStartNotifications")
    fun postStartNotification(@Field("status") status: Int): retrofit2.Call<ResponseBody>
    @FormUrlEncoded
    @POST("toggleDestinationNotifications")
    fun postDestinationNotification(@Field("status") status: Int): retrofit2.Call<ResponseBody>
    /**
     * The method name differs from its path; the reply is parsed into StudentSimple items.
     */
    @GET("getStudentsTravelPassBSG")
    fun getStudentsSimple(): retrofit2.Call<ArrayList<StudentSimple>>
    @FormUrlEncoded
    @POST("generateFirstTimePasswordBSG")
    fun postGenerateFirstTimePassword(@Field("email") email: String, @Field("idSchool") idSchool: Int): retrofit2.Call<ResponseBody>
    @FormUrlEncoded
    @POST("forgotUsernameBSG")
    fun forgotUsername(@Field("email") email: String): retrofit2.Call<ResponseBody>
    /**
     * Sends only the booking id, with no amount or card data in this request.
     */
    @FormUrlEncoded
    @POST("payBooking")
    fun postPayBooking(@Field("idBooking")idBooking : Int): retrofit2.Call<ResponseBody>
    /**
     * Parsed into plain strings rather than a model.
     */
    @GET("getMarks")
    fun getMarks(): retrofit2.Call<List<String>>
    @GET("getRequests")
    fun getRequests(): retrofit2.Call<ArrayList<Request>>
    @GET("getSingleData")
    fun getSimpleData(): retrofit2.Call<SimpleDataRun>
    /**
     * postStartRoute and postFinishRoute each send the current coordinates, turned into text with
     * toString like the other Double fields.
     */
    @FormUrlEncoded
    @POST("startRoute")
    fun postStartRoute(@Field("latitude") latitude: Double,@Field("longitude") longitude: Double): retrofit2.Call<ResponseBody>
    @FormUrlEncoded
    @POST("endRoute")
    fun postFinishRoute(@Field("latitude") latitude: Double,@Field("longitude") longitude: Double): retrofit2.Call<ResponseBody>
    /**
     * The fixed fields go first, then each facilities entry is added as its own form field with
     * the Int value as text, so an entry "k" with value 2 is sent as "k=2". The parameters
     * hourInbound and hourOutbound go out as timeInbound and timeOutbound.
     */
    @FormUrlEncoded
    @POST("sendPetitionBooking")
    fun postSendBooking(@Field("numPassengers") numPassengers: Int,@Field("type") type: Int,@Field("dateInbound") dateInbound: String,
                        @Field("timeInbound") hourInbound: String, @Field("dateOutbound") dateOutbound: String,
    @Field("timeOutbound") hourOutbound: String,@Field("description") description: String,
    @FieldMap facilities: Map<String, Int>): retrofit2.Call<ResponseBody>
    /**
     * Each of image1, image2, file1 and file2 is optional and skipped when null, so any subset of
     * attachments can go out with idExcuse and the message body built by the caller.
     */
    @Multipart
    @POST("updateExcuse")
    fun postUpdateExcuse(@Part("idExcuse") idExcuse: Int,@Part("message")message: RequestBody,
                         @Part image1: MultipartBody.Part?, @Part image2: MultipartBody.Part?,
                         @Part file1: MultipartBody.Part?, @Part file2: MultipartBody.Part?): retrofit2.Call<ResponseBody>
    @GET("getChildrenPerformance")
    fun getChildrenPerformance(): retrofit2.Call<List<PerformanceChild>>
    /**
     * Returns one ChartsPerf for a given pair of student id and subject id.
     */
    @FormUrlEncoded
    @POST("getChartPerfomance")
    fun  postChartPerformance(@Field("idStudent") idStudent: Int, @Field("idSubject") idSubject: Int): retrofit2.Call<ChartsPerf>
    @GET("getStudentAbsent")
    fun getStudentAbsent(): retrofit2.Call<ArrayList<StudentsAbsences>>
    /**
     * A single idClass yields one PerformanceTeacher object, not a list.
     */
    @FormUrlEncoded
    @POST("getPerformanceTeacher")
    fun  postPerformanceTeacher(@Field("idClass") idClass: Int): retrofit2.Call<PerformanceTeacher>

    /**
     * The method name differs from its path: it fetches getSubjectsAndExcuses and parses it into
     * Schedule, the same type as getOtherClass.
     */
    @GET("getSubjectsAndExcuses")
    fun getSchedule(): retrofit2.Call<Schedule>
    /**
     * Third method on insertBookingParent; only this one parses the reply, into ResponseBooking.
     */
    @FormUrlEncoded
    @POST("insertBookingParent")
    fun postInsertBookingParent(@FieldMap fieldMap:MutableMap<String, String>): retrofit2.Call<ResponseBooking>
    /**
     * cancelBookingHD, reduceBookingHD and increaseBookingHD take the same map shape and return
     * the raw body; the caller decides which entries the map holds, and every entry must be
     * non-null.
     */
    @FormUrlEncoded
    @POST("cancelBookingHD")
    fun cancelBookingHD(@FieldMap fieldMap:MutableMap<String, String>): retrofit2.Call<ResponseBody>
    @FormUrlEncoded
    @POST("reduceBookingHD")
    fun reduceBookingHD(@FieldMap fieldMap:MutableMap<String, String>): retrofit2.Call<ResponseBody>
    @FormUrlEncoded
    @POST("increaseBookingHD")
    fun increaseBookingHD(@FieldMap fieldMap:MutableMap<String, String>): retrofit2.Call<ResponseBody>
    @FormUrlEncoded
    @POST("insertBookingParent")
    fun postInsertBookingHD(@FieldMap fieldMap:MutableMap<String, String>): retrofit2.Call<ResponseBody>
    /**
     * A POST on "card" with a cardToken returns CardAux; postDeleteCard sends the same cardToken
     * field to delete_card.
     */
    @FormUrlEncoded
    @POST("card")
    fun postRegisterCard(@Field("cardToken") cardToken:String): retrofit2.Call<CardAux>
    @FormUrlEncoded
    @POST("delete_card")
    fun postDeleteCard(@Field("cardToken") cardToken:String): retrofit2.Call<ResponseBody>
    /**
     * The reply type is Any, so its shape is left to the converter.
     */
    @FormUrlEncoded
    @POST("hideNote")
    fun postHideNote(@Field("idNote") idNote: Int): retrofit2.Call<Any>
    /**
     * period and weekdays are strings formatted by the caller, and the result is parsed as a
     * Booking.
     */
    @FormUrlEncoded
    @POST("calculatePriceBookingParent")
    fun postCalculatePriceBookingParent(@Field("idStop")idStop : Int,@Field("period") period: String, @Field("weekdays") weekDays: String): retrofit2.Call<Booking>
    /**
     * Form fields are added in parameter order: the six fixed fields, then each map entry, then
     * needsSign. A map key that repeats a fixed name such as "title" would send that field twice.
     * The parameter sign goes out as needsSign.
     */
    @FormUrlEncoded
    @POST("createNote")
    fun postCreateNote(@Field("idClass")  idClass: Int,
                       @Field("title") title: String,
                       @Field("subtitle") subtitle: String,
                       @Field("content")  content: String,
                       @Field("date") date: String,
                       @Field("type")  type: String,
                       @FieldMap fieldMap: MutableMap<String, String>,
                       @Field("needsSign") sign: Int): retrofit2.Call<ResponseBody>
    /**
     * Takes typePass before idStudent, like postSendTypePassNextTerm; changeNextTermTypePassBSG
     * orders its fields idStudent, newTypePass.
     */
    @FormUrlEncoded
    @POST("sendTypePassBsg")
    fun postSendTypePass(@Field("typePass") typePass: String,@Field("idStudent") idStudent: Int): retrofit2.Call<ResponseBody>
    // Payment
    @FormUrlEncoded
    @POST("pay")
    fun postPay(@Field("cardToken") cardToken:String,@Field("amount") amount: Double,@Field("currency") currency: String, @Field("code") code: String, @Field("id") id:Int): retrofit2.Call<ResponseBody>

    /**
     * Uses the same pay path as postPay; the only difference is newCredit, which is formatted with
     * toString like amount, so 5.0 is sent as "5.0".
     */
    @FormUrlEncoded
    @POST("pay")
    fun postPayCredit(@Field("cardToken") cardToken:String,
                @Field("amount") amount: Double,
                @Field("currency") currency: String,
                @Field("code") code: String,
                @Field("id") id:Int,
                @Field("newCredit") newCredit: Double): retrofit2.Call<ResponseBody>

    @GET("getChildrenSbt")
    fun getChildrenSbt(): retrofit2.Call<InfoSbt>
    /**
     * Returns one ChartsSat for a student rather than a list.
     */
    @FormUrlEncoded
    @POST("getChartSAT")
    fun postChartSat(@Field("idStudent") idStudent: Int): retrofit2.Call<ChartsSat>
    @FormUrlEncoded
    @POST("getMySubjectByStudent")
    fun postMySubjectsByStudent(@Field("idStudent") idStudent: Int): retrofit2.Call<List<Subject>>
    /**
     * The date is sent unchanged, and each element is parsed as a SubjectExcuse.
     */
    @FormUrlEncoded
    @POST("getStudentSubjectDate")
    fun postSubjectsByDate(@Field("idStudent") idStudent: Int,
                           @Field("date") date: String
    ): retrofit2.Call<List<SubjectExcuse>>
    /**
     * Sends ten fields in one request, with both the old and new route ids and both stop ids;
     * exception is an Int rather than a Boolean.
     */
    @FormUrlEncoded
    @POST("newChangeRoutePetition")
    fun postNewChangeRoute(@Field("idStudent") idStudent: Int,
                           @Field("dateStart") dateStart: String,
                           @Field("dateEnd") dateEnd: String,
                           @Field("idNewRoute") idNewRoute: Int,
                           @Field("idOldRoute") idOldRoute: Int,
                           @Field("idStopUp") idStopUp: Int,
                           @Field("idStopDown") idStopDown: Int,
                           @Field("exception") exception: Int,
                           @Field("weekDays") weekDays: String,
                           @Field("reason") reason: String
    ): retrofit2.Call<ResponseBody>
    /**
     * Sends idException rather than a booking id field, the same key that partiallyCancelAbsent
     * uses.
     */
    @FormUrlEncoded
    @POST("deleteBooking")
    fun postDeleteBooking(@Field("idException") idException: Int): retrofit2.Call<ResponseBody>

    @FormUrlEncoded
    @POST("changeTypePassBSG")
    fun changeNextTermTypePassBSG(@Field("idStudent") idStudent: Int,@Field("newTypePass") newTypePass: String): retrofit2.Call<ResponseBody>

    @FormUrlEncoded
    @POST("sendTypePassNextTermBsg")
    fun postSendTypePassNextTerm(@Field("typePass") typePass: String,@Field("idStudent") idStudent: Int): retrofit2.Call<ResponseBody>


    /**
     * inbound and outbound are separate Int values, so either direction or both can be marked for
     * the date range.
     */
    @FormUrlEncoded
    @POST("noBusAttendance")
    fun postNoBusAttendance(@Field("idStudent") idStudent: Int,
                           @Field("startDate") startDate: String,
                           @Field("endDate") endDate: String,
                           @Field("inbound") inbound: Int,
                           @Field("outbound") outbound: Int,
                           @Field("message") message: String
    ): retrofit2.Call<ResponseBody>


    /**
     * The method name differs from its path: getChildrenSat returns Child items.
     */
    @GET("getChildrenSat")
    fun getChildren(): retrofit2.Call<List<Child>>
    @GET("events")
    fun getEvents(): retrofit2.Call<List<EventModel>>
    /**
     * idClass goes into the path, so 12 gives getSubjects/idClass/12; Retrofit percent-encodes
     * path values.
     */
    @GET("getSubjects/idClass/{idClass}")
    fun getSubjects(@Path("idClass") idClass: Int): retrofit2.Call<List<Subject>>
    @GET("notes")
    fun getNotes(): retrofit2.Call<List<NoteModel>>
    /**
     * Sends only idNote, which is the same key that postHideNote and postAnswerNote use.
     */
    @FormUrlEncoded
    @POST("readNote")
    fun postReadNote(@Field("idNote") idNote: Int): retrofit2.Call<ResponseBody>
    @GET("news")
    fun getNews(): retrofit2.Call<ArrayList<News>>
    @GET("gallery")
    fun getGallery(): retrofit2.Call<List<Gallery>>
    /**
     * Sends only the news id; the reply is raw.
     */
    @FormUrlEncoded
    @POST("like")
    fun postLike(@Field("idNews") idNews: Int): retrofit2.Call<ResponseBody>
    @GET("getClasses")
    fun getClasses(): retrofit2.Call<List<SubjectTeacher>>
    /**
     * The fixed fields go first, then each map entry as its own field; every entry must be
     * non-null.
     */
    @FormUrlEncoded
    @POST("startLesson")
    fun postStartLesson(@Field("idSubjectTimetable")  idSubjectTimetable: Int,
                       @Field("dateStart") dateStart: String,
                       @FieldMap fieldMap: MutableMap<String, String>): retrofit2.Call<ResponseBody>
    /**
     * Follows the same map rule as postStartLesson, but sends no dateStart.
     */
    @FormUrlEncoded
    @POST("updateLessonAttendance")
    fun postUpdateLesson(@Field("idSubjectTimetable")  idSubjectTimetable: Int,
                        @FieldMap fieldMap: MutableMap<String, String>): retrofit2.Call<ResponseBody>
    /**
     * status is a String, and reason is always sent, even when empty.
     */
    @FormUrlEncoded
    @POST("validateExcuse")
    fun postValidateExcuse(@Field("idExcuse")  idExcuse: Int,
                           @Field("status")  status: String,
                           @Field("reason")  reason: String): retrofit2.Call<ResponseBody>
    @FormUrlEncoded
    @POST("readExcuse")
    fun postReadExcuse(@Field("idExcuse")  idExcuse: Int): retrofit2.Call<ResponseBody>
    @Multipart
    @POST("newExcuse")
    fun postNewExcuse(@Part("idStudent")idStudent:Int,
                      @Part("date")date:RequestBody,
                      @Part("message") message: RequestBody,
                      @PartMap fieldMap: MutableMap<String, Int>,
                      @Part image1: MultipartBody.Part?,
                      @Part image2: MultipartBody.Part?,
                      @Part file1: MultipartBody.Part?,
                      @Part file2: MultipartBody.Part?): retrofit2.Call<ResponseBody>

    @Multipart
    @POST("requestVTCBooking")
    fun requestVTCBooking(@Part("passengersNumber")passengersNumber:Int,
                      @Part("dateFrom")dateFrom: RequestBody,
                      @Part("dateTo")dateTo: RequestBody,
                      @Part("latitudeUp")latitudeUp: Double,
                      @Part("longitudeUp")longitudeUp: Double,
                      @Part("latitudeDown") latitudeDown: Double,
                      @Part("longitudeDown") longitudeDown: Double,
                      @Part("observations") observations: RequestBody,
                      @PartMap fieldMap: MutableMap<String, RequestBody>): retrofit2.Call<ResponseBody>
    /**
     * Lists bookings as BookingVTC; cancelVtcBooking takes an idVtcBooking to cancel one.
     */
    @GET("getVtcBookings")
    fun getVtcBookings(): retrofit2.Call<ArrayList<BookingVTC>>

    /**
     * The signature part is optional and skipped when null, so the request can go out with only
     * the two ids.
     */
    @Multipart
    @POST("signHomework")
    fun postSignHomework(@Part("idStudent")idStudent:Int, @Part("idHomework") idHomework:Int,
                         @Part sign: MultipartBody.Part?): retrofit2.Call<ResponseBody>
    /**
     * Creating and updating share one path and one set of fields, and idExam is always sent; the
     * map entries follow the title field.
     */
    @FormUrlEncoded
    @POST("createUpdateExam")
    fun postCreateUpdateExam( @Field("idSubject") idSubject: Int,
                             @Field("title") title: String,
                             @Field("idExam") idExam: Int,
                             @FieldMap fieldMap: MutableMap<String, String>
                              ): retrofit2.Call<ResponseBody>

    /**
     * The parameter named idExam is sent under the field name idHomework.
     */
    @FormUrlEncoded
    @POST("createUpdateHomework")
    fun postCreateUpdateHomework(@Field("idSubject") idSubject: Int,
                               @Field("description") description: String,
                             @Field("title") title: String,
                             @Field("idHomework") idExam: Int,
                             @FieldMap fieldMap: MutableMap<String, String>
    ): retrofit2.Call<ResponseBody>

    /**
     * The whole answer travels in the map with no fixed field, so an empty map sends an empty form
     * body.
     */
    @FormUrlEncoded
    @POST("answerSurvey")
    fun postAnswerSurvey(
                   @FieldMap fieldMap: MutableMap<String, String>
    ): retrofit2.Call<ResponseBody>


    //------------------------------------------------------------------------------------------
    // APK SBT
    @FormUrlEncoded
    @POST("deletePointAlertParent")
    fun postDeletePointAlert(@Field("idStudent") idStudent: Int,
                             @Field("idRoute") idRoute: Int,
    ): retrofit2.Call<ResponseBody>
    /**
     * The point is given by Double coordinates and the radius by an Int; unlike
     * postDeletePointAlert and postGetPointAlertParent, this method sends no idStudent.
     */
    @FormUrlEncoded
    @POST("setPointAlertParent")
    fun postSetPointAlertParent(@Field("idRoute") idRoute: Int,
                                @Field("latitude") latitude: Double,
                                @Field("longitude") longitude: Double,
                                @Field("radius") radius: Int,
                                ): retrofit2.Call<ResponseBody>
    /**
     * A POST keyed by idStudent that returns the points as RoutePoint items.
     */
    @FormUrlEncoded
    @POST("getPointAlertParent")
    fun postGetPointAlertParent(@Field("idStudent") idStudent: Int): retrofit2.Call<ArrayList<RoutePoint>>

}
