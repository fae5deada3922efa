/*
 * Declares the client side of the Flap server's HTTP endpoints as a Retrofit interface: accounts,
 * social actions, boards, magazines, favorites, feeds, search, ads and uploads. A Retrofit
 * instance generates the implementation and builds each request from the annotations. Each method
 * maps its arguments onto query parameters, form fields, headers, path segments or a raw body, and
 * the converter registered with that instance turns the reply into the declared type. Every method
 * except fetchStaticFile returns an RxJava Observable, which sends its request only when
 * subscribed; fetchStaticFile returns a Call that the caller executes or enqueues. The interface
 * holds no state of its own.
 */
package flipboard.service;

import flipboard.createMagazine.CreateMagazineResponse;
import flipboard.model.AdReportingBodyFlapWrapper;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.CommunityListResult;
import flipboard.model.ConfigContentGuide;
import flipboard.model.EditorialBoards;
import flipboard.model.FeedItemStream;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.ListStoryboardsResponse;
import flipboard.model.MagazineListResult;
import flipboard.model.MentionLink;
import flipboard.model.MyListResult;
import flipboard.model.SearchResultStream;
import flipboard.model.UserCommsResponse;
import flipboard.model.UserInfo;
import flipboard.model.UserListResult;
import flipboard.model.UserState;
import flipboard.model.flapresponse.AcceptInviteResponse;
import flipboard.model.flapresponse.AdReportResponse;
import flipboard.model.flapresponse.AddFavoritesResponse;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckEmailResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.CustomizeBoardResponse;
import flipboard.model.flapresponse.FavoritesResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.NearbyLocationResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import java.util.List;
import java.util.Map;
import java.util.Set;

import io.reactivex.Observable;

public interface FlapNetwork {
    /**
     * The magazine id is sent under the key target, and the invite token rides in the query string
     * beside it.
     */
    @GET("v1/curator/acceptContributorInvite/{uid}")
    Observable<AcceptInviteResponse> acceptInviteToContribute(
            @Query("target") String magazineId, @Query("inviteToken") String inviteToken);

    /**
     * The version goes in the URL while each section id becomes its own sections form field. An
     * empty list therefore sends no sections field at all.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addFavorites(@Query("version") int version, @Field("sections") List<String> sections);

    /**
     * This uses the same path as addFavorites but sends one section with display data. The
     * thumbUrl argument goes out as imageURL, and a null title or image is omitted rather than
     * sent empty.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addFavorite(@Query("version") int version, @Field("sectionId") String sectionId,
                                          @Field("title") String title,
                                          @Field("imageURL") String thumbUrl);

    @GET("v1/flipboard/authorizeToken/{uid}")
    Observable<FlapObjectResult> authorizeToken(@Query("token") String originalServiceToken);

    /**
     * Each id becomes a separate serviceUserid parameter, so a list of two ids gives
     * serviceUserid=a&serviceUserid=b and blocks both users in one request.
     */
    @GET("v1/social/block/{uid}")
    Observable<FlapObjectResult> block(@Query("serviceUserid") List<String> userid, @Query("service") String service);

    /**
     * The service value selects which blocked list comes back, matching the service passed to
     * block and unblock.
     */
    @GET("v1/social/blocks/{uid}")
    Observable<BlockedUsersResponse> blocks(@Query("service") String service);

    /**
     * The current password travels in the password field and the replacement in newPassword. Both
     * go in the form body, not the URL.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/changePassword/{uid}")
    Observable<FlipboardBaseResponse> changePassword(
            @Field("password") String oldPassword,
            @Field("newPassword") String newPassword);

    @GET("v1/flipboard/checkEmail/{uid}")
    Observable<CheckEmailResponse> checkEmail(@Query("email") String email);

    @GET("v1/flipboard/checkUsername/{uid}")
    Observable<CheckUsernameResponse> checkUsernameAvailability(@Query("username") String username);

    /**
     * A null parentId omits the parent field, and force is always sent as true or false. Each
     * MentionLink becomes its own link field, turned into text by the instance's string converter,
     * which is toString by default.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> comment(
            @Field("oid") String itemId,
            @Field("text") String comment,
            @Field("link") List<MentionLink> link,
            @Field("parent") String parentId, @Query("force") boolean force);

    /**
     * Commentary for several items comes back in one request, with one oid parameter per id;
     * discover is sent as global=true or global=false.
     */
    @GET("v1/social/commentary/{uid}")
    Observable<CommentaryResult> commentary(@Query("oid") List<String> itemIds, @Query("global") boolean discover);

    /**
     * Each entry of queryTopics is posted as its own target field and each MentionLink as its own
     * link field. Null scalar arguments such as url or sectionid are left out of the body.
     */
    @FormUrlEncoded
    @POST("v1/social/compose/{uid}")
    Observable<FlapObjectResult<String>> compose(
            @Field("message") String message,
            @Field("service") String service,
            @Field("url") String url,
            @Field("sectionid") String sectionid,
            @Field("target") List<String> queryTopics,
            @Field("link") List<MentionLink> link);

    /**
     * The account fields go in the form body while the token goes in the SL-Token header; a null
     * token leaves the header out. The firstname argument is sent as realName.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connect/{uid}")
    Observable<UserInfo> connect(
            @Field("email") String email,
            @Field("realName") String firstname,
            @Field("password") String password,
            @Field("image") String image,
            @Field("from") String from,
            @Header("SL-Token") String token);

    /**
     * This sends the same four fields as loginWithSsoToken but on the connect path, and the last
     * argument goes out as api_server_url.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connectWithSSOWithToken/{uid}")
    Observable<UserInfo> connectWithSsoToken(
            @Field("service") String service,
            @Field("access_token") String ssoToken,
            @Field("tokenType") String tokenType,
            @Field("api_server_url") String gigyaEndpoint);

    /**
     * This is the form-encoded counterpart of createBoard. The second argument is posted as the
     * description field, and each section id as its own addSection field.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBagBoard(
            @Field("title") String title,
            @Field("description") String imageUrl,
            @Field("addSection") List<String> sections);

    /**
     * Title, rootTopic and every addSection value go in the query string. With an empty list only
     * title and rootTopic are sent.
     */
    @GET("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoard(@Query("title") String title,
                                    @Query("rootTopic") String rootTopic,
                                    @Query("addSection") List<String> initialSectionsToInclude);

    /**
     * The visibility is passed through as text; nothing in this declaration limits its values.
     */
    @FormUrlEncoded
    @POST("v1/curator/createMagazine/{uid}")
    Observable<CreateMagazineResponse> createMagazine(
            @Field("title") String title,
            @Field("description") String description,
            @Field("magazineVisibility") String magazineVisibility);

    /**
     * The argument named json is sent as the topicId query parameter and URL-encoded as a whole.
     */
    @GET("v1/flipboard/customizeBoard/{uid}")
    Observable<CustomizeBoardResponse> customizeBoard(@Query("topicId") String json);

    @GET("v1/flipboard/deactivate/{uid}")
    Observable<FlipboardBaseResponse> deactivate(@Query("password") String value);

    /**
     * One boardId parameter is sent per id, so several boards go in a single request.
     */
    @GET("v1/flipboard/deleteBoards/{uid}")
    Observable<FlipboardBaseResponse> deleteBoards(@Query("boardId") List<String> boardIds);

    /**
     * A null eTag or lastModified drops that header and makes the fetch unconditional. The
     * Response wrapper lets the caller read status and headers, so a 304 arrives as a value rather
     * than an error. The locale argument is sent as lang and language as locale. The options map
     * adds query parameters, and Retrofit rejects a null value in it.
     */
    @GET("v1/static/{fileName}")
    Observable<Response<ResponseBody>> downloadStaticFile(@Path("fileName") String filePath, @Header("If-None-Match") String eTag, @Header("If-Modified-Since") String lastModified, @Query("lang") String locale, @Query("locale") String language, @QueryMap Map<String, Object> options);

    /**
     * The query premium=1 is fixed in the path, so the method takes no arguments.
     */
    @GET("v1/static/contentGuide.json?premium=1")
    Observable<ConfigContentGuide> fetchPremiumContentGuide();

    /**
     * This is the same request as downloadStaticFile without the options map. Nothing is sent
     * until execute or enqueue runs, and the caller must close the ResponseBody after reading it
     * so the connection is freed.
     */
    @GET("v1/static/{fileName}")
    Call<ResponseBody> fetchStaticFile(@Path("fileName") String filePath, @Header("If-None-Match") String eTag, @Header("If-Modified-Since") String lastModified, @Query("lang") String locale, @Query("locale") String language);

    /**
     * This shares the flagItem path with flagItem, flagMagazine and flagUser, and adds commentid
     * and fuid on top of the item fields.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagComment(@Query("oid") String oid,
                                           @Query("section") String section,
                                           @Query("url") String url,
                                           @Query("type") String type,
                                           @Query("commentid") String commentid,
                                           @Query("fuid") String fuid);

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItem(@Query("oid") String oid,
                                        @Query("section") String section,
                                        @Query("url") String url,
                                        @Query("type") String type);

    /**
     * Only section and type are sent, so the targetId argument alone identifies what is flagged.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagMagazine(@Query("section") String targetId,
                                            @Query("type") String type);

    /**
     * The key type=reportUser is fixed in the path, and Retrofit appends fuid and section after
     * it.
     */
    @GET("v1/social/flagItem/{uid}?type=reportUser")
    Observable<FlipboardBaseResponse> flagUser(@Query("fuid") String userid,
                                        @Query("section") String targetId);


    /**
     * Every id in the list is followed in one request; a null username omits that parameter.
     */
    @GET("v1/social/follow/{uid}")
    Observable<FlapObjectResult> follow(@Query("serviceUserid") List<String> userid,
                                 @Query("service") String service,
                                 @Query("username") String username);

    @GET("v1/social/activity/{uid}")
    Observable<CommentaryResult> getActivity(@Query("oid") List<String> ids);

    /**
     * This uses the same path as getBoardInfo but sends no boardIds parameter.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getAllBoards();

    /**
     * The single id goes in boardIds; a null id produces exactly the request getAllBoards sends.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoardInfo(@Query("boardIds") String boardId);

    @GET("v1/social/comments/{uid}")
    Observable<CommentaryResult> getComments(@Query("oid") String id);

    /**
     * The key filter=experts is fixed in the path. limit is an int and is always sent, while a
     * null pageKey omits paging and asks for the first page.
     */
    @GET("v1/community/members/{uid}?filter=experts")
    Observable<ContributorsResponse> getCommunityGroupExperts(@Query("target") String magazineId,
                                                       @Query("limit") int pageSize,
                                                       @Query("pageKey") String pageKey);

    /**
     * This is the same paging shape as getCommunityGroupExperts, without the fixed experts filter.
     */
    @GET("v1/community/members/{uid}")
    Observable<ContributorsResponse> getCommunityGroupMembers(@Query("target") String magazineId,
                                                       @Query("limit") int pageSize,
                                                       @Query("pageKey") String pageKey);

    @GET("v1/flipboard/sectionContentGuide/{uid}")
    Observable<ContentGuideResponse> getContentGuide(@Query("section") String sectionId);

    /**
     * The argument named magazineId is sent as contributorid.
     */
    @GET("v1/curator/contributorMagazines/{uid}")
    Observable<MagazineListResult> getContributorMagazines(@Query("contributorid") String magazineId);

    /**
     * This static path has no {uid}, so only the locale argument varies the request.
     */
    @GET("v1/static/editorialBoards.json")
    Observable<EditorialBoards> getEditorialBoards(@Query("locale") String language);

    /**
     * The leading slash resolves this path against the host root and drops any path the base URL
     * carries, unlike the relative paths elsewhere.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getEdus();

    /**
     * Both arguments are primitives, so version and localTime are always present in the query.
     */
    @GET("v1/userstate/getCarouselFavorites/{uid}")
    Observable<FavoritesResponse> getFavorites(@Query("version") int version, @Query("localTime") long localTimeSinceEpochMillis);

    /**
     * The argument is one comma-delimited string sent as a single sections parameter, unlike the
     * List arguments elsewhere that repeat their key. nostream and limit are fixed in the path.
     */
    @GET("v1/users/updateFeed/{uid}?&nostream=true&limit=10")
    Observable<FeedItemStream> getFlapTopicsForBixby(@Query("sections") String commaDelimitedMagazineAndCategoryIds);

    /**
     * The service key is fixed in the path, and a null nextPageKey omits pageKey.
     */
    @GET("v1/social/followers/{uid}?service=flipboard")
    Observable<UserListResult> getFollowers(@Query("serviceUserid") String userid, @Query("pageKey") String nextPageKey);

    @GET("v1/social/getMyThanksLists/{uid}")
    Observable<MyListResult> getMyThanksLists(@Query("pageKey") String nextPageKey);

    /**
     * This reuses the getMyFlipboardLists path with pageKey fixed to local, adding the two doubles
     * as lat and lon in decimal text.
     */
    @GET("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    Observable<NearbyLocationResponse> getNearbyLocations(@Query("lat") double latitude, @Query("lon") double longitude);

    @GET("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    Observable<RecommendedBoards> getRecommendedBoards();

    /**
     * The raw body of the updateFeed path is returned, so the caller parses the stream itself and
     * must close the body.
     */
    @GET("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> getRelatedStories(@Query("sections") String sectionId);

    @GET("v1/packages/listPackages/{uid}")
    Observable<ListStoryboardsResponse> getStoryboardsList();

    /**
     * The argument named username is posted as the service field.
     */
    @FormUrlEncoded
    @POST("v1/social/unreadCount/{uid}")
    Observable<UnreadNotificationsResponse> getUnreadCount(@Field("service") String username);

    /**
     * Each vararg becomes its own edu_id parameter, so ("a", "b") gives edu_id=a&edu_id=b. With no
     * ids the request matches getEdus, and the leading slash resolves from the host root as there.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getUserCommsById(@Query("edu_id") String... id);

    @GET("v1/community/member/{uid}")
    Observable<CommunityListResult> getUserCommunityGroups(@Query("ownerid") String userid);

    /**
     * The given user id is sent as ownerid, so any user's magazines can be asked for, not only the
     * caller's.
     */
    @GET("v1/curator/magazines/{uid}")
    Observable<MagazineListResult> getUserMagazines(@Query("ownerid") String userid);

    /**
     * revision is an Integer so it may be null, in which case only type=user remains in the query.
     */
    @GET("v1/social/getState/{uid}?type=user")
    Observable<UserState> getUserState(@Query("revision") Integer revision);

    @GET("v1/community/join/{uid}")
    Observable<CommunityListResult> joinCommunityGroup(@Query("target") String magazineId);

    /**
     * This mirrors joinCommunityGroup on the unjoin path, with the magazine id again sent as
     * target.
     */
    @GET("v1/community/unjoin/{uid}")
    Observable<CommunityListResult> leaveCommunityGroup(@Query("target") String magazineId);

    @FormUrlEncoded
    @POST("v1/social/lengthenURL/{uid}")
    Observable<LengthenURLResponse> lengthenURL(@Field("url") String shortenUrl);

    @POST("v1/social/like/{uid}")
    Observable<FlapObjectResult<Object>> likeItem(@Query("oid") String itemId);

    // pageKey is passed through already encoded
    @POST("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> loadMoreForFeed(
            @Query("sections") String sectionId,
            @Query("limit") int limit,
            @Query(value = "pageKey", encoded = true) String pageToken,
            @Query("ngl") boolean ngl
    );

    /**
     * forgetCurrentAccount is a Boolean object, so null omits the field while true or false is
     * sent as text.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/login/{uid}")
    Observable<UserInfo> login(@Field("username") String username, @Field("password") String password, @Field("forgetCurrentAccount") Boolean forgetCurrentAccount);

    @FormUrlEncoded
    @POST("v1/flipboard/loginWithToken/{uid}")
    Observable<UserInfo> loginServiceWithToken(
            @Field("service") String service,
            @Field("access_token") String serviceToken,
            @Field("tokenType") String tokenType);

    /**
     * The path ends in a literal 0 instead of {uid}. Email and token go in the query string of an
     * empty-bodied POST.
     */
    @POST("v1/flipboard/loginWithMagicLink/0")
    Observable<UserInfo> loginWithMagicLink(@Query("email") String email, @Query("token") String token);

    /**
     * These are the same four fields as connectWithSsoToken, posted to the login path.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/loginWithSSOWithToken/{uid}")
    Observable<UserInfo> loginWithSsoToken(@Field("service") String service,
                                    @Field("access_token") String ssoToken,
                                    @Field("tokenType") String tokenType,
                                    @Field("api_server_url") String gigyaEndpoint);

    /**
     * The Object type leaves the emitted value's shape to the converter, and Retrofit supplies the
     * empty POST body.
     */
    @POST("v1/flipboard/logout/{uid}")
    Observable<Object> logout();

    /**
     * The magazine id is sent as sectionid.
     */
    @GET("v1/curator/magazineContributors/{uid}")
    Observable<ContributorsResponse> magazineContributors(@Query("sectionid") String magazineId);

    /**
     * A version query parameter is mixed with fromIndex and toIndex form fields. Both indices are
     * primitives and are always sent.
     */
    @FormUrlEncoded
    @POST("v1/userstate/moveCarouselFavorite/{uid}")
    Observable<FlapObjectResult> moveFavorite(
            @Query("version") int version,
            @Field("fromIndex") int fromIdx,
            @Field("toIndex") int toIdx);

    @FormUrlEncoded
    @POST("v1/curator/moveMagazineAfterMagazine/{uid}")
    Observable<FlapObjectResult> moveMagazine(@Field("moveId") String moveId, @Field("anchorId") String anchorId);

    /**
     * The timestamp and undo are primitives and never omitted, so undo=false is sent explicitly on
     * an ordinary request.
     */
    @GET("v1/flipboard/negativePreferences/{uid}")
    Observable<FlapObjectResult> negativePreferences(@Query("type") String type, @Query("entity") String entityId, @Query("context") String context, @Query("ts") long timestampMiniseconds, @Query("undo") boolean undo);

    /**
     * Any Iterable works here, and each id is posted as its own addSections field.
     * removeOptOutCarouselFavorite uses the same path with removeSections.
     */
    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> optOutCarouselFavorite(@Field("addSections") Iterable<String> favoriteIds);

    /**
     * The fixed Content-Encoding header announces deflate, but nothing here compresses, so the
     * RequestBody must already hold deflated bytes. The fixed Content-Type replaces the media type
     * the RequestBody carries. A null revision is omitted, while userid is a long and always sent.
     */
    @POST("v1/social/putState/{uid}?type=user")
    @Headers({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8" })
    Observable<UserState> putUserState(
            @Query("userid") long userid,
            @Query("revision") Integer revision,
            @Body RequestBody body);

    /**
     * sectionIds is one string parameter, and the other fixed parameters are primitives that are
     * always sent. Retrofit rejects a null key or value in otherParameters when it builds the
     * request. The body keeps the media type of its RequestBody.
     */
    @POST("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> refreshFeeds(
            @Query("sections") String sectionIds,
            @Query("wasAutoRefresh") boolean wasAutoRefresh,
            @Query("limit") int limit,
            @Query("coverSections") String coverSections,
            @Query("ngl") boolean ngl,
            @QueryMap Map<String, Object> otherParameters,
            @Body RequestBody body);

    @GET("v1/social/registerNotification/{uid}")
    Observable<FlapObjectResult> registerNotificationToken(@Query("registrationId") String token);

    /**
     * Both the item and the comment to remove are identified in the form body.
     */
    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> removeComment(
            @Field("oid") String itemId,
            @Field("target") String targetCommentId);

    /**
     * Each section id becomes its own sections field, the same shape addFavorites uses, posted to
     * the remove path.
     */
    @FormUrlEncoded
    @POST("v1/userstate/removeCarouselFavorites/{uid}")
    Observable<FlapObjectResult> removeFavorites(@Query("version") int version, @Field("sections") List<String> sections);

    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> removeOptOutCarouselFavorite(@Field("removeSections") Iterable<String> favoriteIds);

    /**
     * The body object is serialized by the converter registered with the Retrofit instance.
     * needsSignedUrl is a primitive and always sent.
     */
    @POST("v1/social/flagAd/{uid}")
    Observable<AdReportResponse> reportAd(@Query("queryId") String queryId,
                                   @Query("section") String sectionId,
                                   @Query("type") String adType,
                                   @Query("needsSignedUrl") boolean needsSignedUrl,
                                   @Body AdReportingBodyFlapWrapper body);

    /**
     * This path has no {uid}, and the email goes in the query string of a body-less POST.
     */
    @POST("v1/flipboard/requestMagicLink")
    Observable<FlapObjectResult> requestMagicLink(@Query("email") String email);

    @GET("v1/social/reserveURL/{uid}")
    Observable<FlapObjectResult<String>> reserveUrl();

    /**
     * This search is raw-bodied with no category filter, so the caller parses and closes the body.
     */
    @GET("v1/social/sectionSearch/{uid}")
    Observable<ResponseBody> sectionFullSearch(@Query("q") String query);

    /**
     * The keys categories=medium2 and nostream=true are fixed, and the reply is converted straight
     * to SearchResultStream.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> sectionSearch(@Query("q") String query);

    /**
     * This is the raw-body form of sectionSearchSeeMore: the same q and see_more parameters, but
     * without nostream=true.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    Observable<ResponseBody> sectionSearchByType(@Query("q") String categoryId, @Query("see_more") String sectionType);

    /**
     * The argument named categoryId is sent as q and sectionType as see_more.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> sectionSearchSeeMore(@Query("q") String categoryId, @Query("see_more") String sectionType);

    /**
     * The dotted name event_data.rootTopic is posted literally as that field key, and a null
     * rootTopicSectionId omits it.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenSection/{uid}")
    Observable<ShortenSectionResponse> shortenSection(@Field("sectionid") String sectionId,
                                               @Field("title") String title,
                                               @Field("imageURL") String thumbUrl,
                                               @Field("createAction") String createAction,
                                               @Field("event_data.rootTopic") String rootTopicSectionId);

    @FormUrlEncoded
    @POST("v1/social/shortenURL/{uid}")
    Observable<ShortenURLResponse> shortenURL(@Field("url") String url, @Field("oid") String id);

    /**
     * The same repeated serviceUserid shape as block undoes blocks for several users at once.
     */
    @GET("v1/social/unblock/{uid}")
    Observable<FlapObjectResult> unblock(@Query("serviceUserid") List<String> userid, @Query("service") String service);

    @GET("v1/social/unfollow/{uid}")
    Observable<FlapObjectResult> unfollow(@Query("serviceUserid") List<String> userid, @Query("service") String service, @Query("username") String username);

    @POST("v1/social/unlike/{uid}")
    Observable<FlapObjectResult<Object>> unlikeItem(@Query("oid") String itemId);

    /**
     * Unlike registerNotificationToken, this also names the user explicitly as userid.
     */
    @GET("v1/social/unregisterNotification/{uid}")
    Observable<FlapObjectResult> unregisterNotificationToken(@Query("userid") String userid, @Query("registrationId") String token);

    /**
     * Every updateBoard variant shares one GET path and differs only in the query keys it sends.
     * version is an int and always present. Here ranking is a JSON string, URL-encoded whole.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddAndRemoveExclusionsAndRanking(@Query("boardId") String boardId,
                                                                    @Query("addExclusion") List<String> addExclusions,
                                                                    @Query("removeExclusion") List<String> removeExclusions,
                                                                    @Query("ranking") String json,
                                                                    @Query("version") int version);

    /**
     * Empty lists send no addSection or removeSection keys, so with both empty only boardId and
     * version go out.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddAndRemoveSections(@Query("boardId") String boardId,
                                                        @Query("addSection") List<String> sectionsToAdd,
                                                        @Query("removeSection") List<String> sectionsToRemove,
                                                        @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddExclusion(@Query("boardId") String boardId,
                                                @Query("addExclusion") String exclusion,
                                                @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddMagazines(@Query("boardId") String boardId,
                                                @Query("addMagazines") List<String> magazinesIds,
                                                @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddSection(@Query("boardId") String boardId,
                                              @Query("addSection") String sectionId,
                                              @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardRemoveSection(@Query("boardId") String boardId,
                                                 @Query("removeSection") String sectionId,
                                                 @Query("version") int version);

    /**
     * Each removed section and each new exclusion gets its own parameter, letting both changes go
     * in one request.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardRemoveSectionsAndAddExclusions(@Query("boardId") String boardId,
                                                                  @Query("removeSection") List<String> removedSections,
                                                                  @Query("addExclusion") List<String> newExclusions,
                                                                  @Query("version") int version);

    /**
     * A null title or description is omitted, so either one can be sent alone.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardTitleAndDescription(@Query("boardId") String boardId,
                                                       @Query("title") String title,
                                                       @Query("description") String description,
                                                       @Query("version") int version);

    /**
     * Only the address is posted here; updateUserEmail sends it to updateAccount together with the
     * password.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateEmail/{uid}")
    Observable<FlapObjectResult<String>> updateEmail(@Field("email") String newEmail);

    /**
     * The four fixed key parameters pair with the four value parameters by position, because
     * Retrofit appends the values after them in argument order: visibility, title, description,
     * then the boolean. The pairing holds only while every string is non-null, since a null value
     * is left out and shifts later values onto earlier keys.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    Observable<FlipboardBaseResponse> updateMagazine(@Query("target") String magazineId,
                                              @Query("value") String magazineVisibility,
                                              @Query("value") String title,
                                              @Query("value") String description,
                                              @Query("value") boolean contributorsCanInviteOthers);

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccount/{uid}")
    Observable<UserInfo> updateUserEmail(
            @Field("email") String newEmail,
            @Field("password") String password);

    /**
     * generateUsername is always sent, while null strings are omitted, so a call can carry only
     * some of the profile fields.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateUserProfile(
            @Field("realName") String fullName,
            @Field("image") String smallProfileImage,
            @Field("description") String aboutMeDescription,
            @Field("username") String newUsername,
            @Field("generateUsername") boolean generateUsername);

    /**
     * This posts to the same path as updateUserProfile, carrying only the privateProfile flag.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateUserProfilePrivacy(@Field("privateProfile") boolean privateProfile);

    @Multipart
    @PUT
    Observable<Response<ResponseBody>> uploadAdDataToS3(@Url String s3Url,
                                                 @Header("Cookie") Set<String> cookies,
                                                 @Part("screenshot.jpg") RequestBody screenshotImage,
                                                 @Part("ad.json") RequestBody impressionData,
                                                 @Part("metadata.json") RequestBody metdataJson);

    /**
     * The key type=Avatar is fixed in the path, and the body is sent with the RequestBody's own
     * media type.
     */
    @POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
    Observable<FlapObjectResult<String>> uploadAvatarImage(@Body RequestBody profileData);

    /**
     * Width and height are always sent, a null reserved omits that parameter, and the image bytes
     * go in the body.
     */
    @POST("v1/social/imageURL/{uid}")
    Observable<FlapObjectResult<String>> uploadImage(
            @Query("width") int width,
            @Query("height") int height,
            @Query("reserved") String reserved,
            @Body RequestBody imageData);

    /**
     * The keys states=user and refreshFlipboard=true are fixed, and revisions is always sent
     * because its argument is an int.
     */
    @GET("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    Observable<UserInfo> userInfo(@Query("revisions") int requestedRevision);

    @GET("v1/social/vote/{uid}")
    Observable<FlapObjectResult> voteComment(@Query("oid") String objectId, @Query("vote") String vote);

    /** The ads to try for the next slot of a section feed, with the brand-safety keys of the content around it. */
    @GET("v1/flint/ads/{uid}")
    Observable<AdQueryResponse> queryAds(@Query("section") String sectionId, @Query("slot") int slot, @Query("page") int focusedIndex,
                                         @Query("offset") int itemsSinceLastAd, @Query("width") int widthDp, @Query("height") int heightDp,
                                         @Query("landscape") boolean landscape, @Query("tag") List<String> brandSafetyTags,
                                         @Query("keyword") List<String> keywords);

    /** Marks items of a section read, or unread again with unread=true. */
    @FormUrlEncoded
    @POST("v1/social/markRead/{uid}")
    Observable<FlapObjectResult> markRead(@Field("sectionid") String sectionId, @Field("oid") List<String> itemIds, @Field("unread") boolean unread);

    @GET("v1/flipboard/logoutService/{uid}")
    Observable<FlapObjectResult> logoutService(@Query("service") String service);

    /**
     * The magazine goes in target and the user in contributorid, both in the query string.
     */
    @GET("v1/curator/removeContributor/{uid}")
    Observable<FlapObjectResult> removeContributor(@Query("target") String magazineTarget, @Query("contributorid") String contributorUserId);
}
