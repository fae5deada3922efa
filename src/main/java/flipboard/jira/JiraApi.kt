/*
 * Declares Retrofit endpoints, relative to the client's base URL, for searching Jira users,
 * creating issues, attaching diagnostic files to an issue, and fetching an issue or a section
 * snapshot. The RxJava methods return streams that send nothing until subscribed, and the suspend
 * methods must be called from a coroutine. The key in the IssueResponse from createIssue can be
 * passed as issueIdOrKey to addIssueAttachments. Every attachment part is sent under the same form
 * field name.
 */
package flipboard.jira

import flipboard.jira.model.Issue
import flipboard.jira.model.IssueResponse
import flipboard.jira.model.SelectedSection
import flipboard.jira.model.User
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import io.reactivex.Completable
import io.reactivex.Observable

interface JiraApi {
    /**
     * The fixed path already carries an empty username parameter, and Retrofit appends the query
     * value after it, so searching "ann" requests user/search?username=&query=ann.
     */
    @GET("user/search?username=")
    fun searchUsers(@Query("query") query: String): Observable<List<User>>

    @POST("issue")
    @Headers("Content-Type: application/json;charset=UTF-8")
    fun createIssue(@Body issue: Issue): Observable<IssueResponse>

    /**
     * Retrofit writes each part header as form-data; name="<value>", so a value like file";
     * filename="history.json produces name="file"; filename="history.json". That gives all
     * fourteen parts the field name file, each with its own file name, and every part must be
     * supplied.
     */
    @Multipart
    @Headers("X-Atlassian-Token: no-check")
    @POST("issue/{issueIdOrKey}/attachments")
    fun addIssueAttachments(
            @Path("issueIdOrKey") issueIdOrKey: String,
            @Part("file\"; filename=\"history.json") history: RequestBody,
            @Part("file\"; filename=\"selectedSection.json") selectedSection: RequestBody,
            @Part("file\"; filename=\"itemsOnPage.json") itemsOnPage: RequestBody,
            @Part("file\"; filename=\"userState.json") userState: RequestBody,
            @Part("file\"; filename=\"appSharedPrefs.json") appSharedPrefs: RequestBody,
            @Part("file\"; filename=\"userSharedPrefs.json") userSharedPrefs: RequestBody,
            @Part("file\"; filename=\"favorites.json") favorites: RequestBody,
            @Part("file\"; filename=\"apiRequests.json") requests: RequestBody,
            @Part("file\"; filename=\"adRequests.json") adRequests: RequestBody,
            @Part("file\"; filename=\"screenshot.jpg") screenshot: RequestBody,
            @Part("file\"; filename=\"experiments.txt") experiments: RequestBody,
            @Part("file\"; filename=\"networkInfo.json") networkInfo: RequestBody,
            @Part("file\"; filename=\"config.json") config: RequestBody,
            @Part("file\"; filename=\"logcat.txt") logcat: RequestBody
    ): Completable

    @GET
    suspend fun getSelectedSectionWithUrl(@Url url: String): SelectedSection

    /**
     * The path adds the FL- prefix itself, so callers pass only the number: "123" requests
     * issue/FL-123.
     */
    @GET("issue/FL-{issueKey}")
    suspend fun getIssue(@Path("issueKey") issueKey: String): Issue
}
