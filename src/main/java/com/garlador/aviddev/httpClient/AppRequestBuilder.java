/*
 * Builds the HTTP requests the app sends to its backend. Each request method creates an
 * AppHttpRequest through the GET or POST factory, attaches path segments, form parameters and
 * files, and returns it to the caller with the given response listener attached. Most endpoint
 * URLs are BASE_URL plus a fixed path, and BASE_URL is fixed once when the class loads. The search
 * builders share one pattern: copy location, paging and age fields from a Filter, then add each
 * boolean filter flag only when it is set. The only shared mutable state is the static Context,
 * which setContext must supply before editMyProfile reads a string resource.
 */
package com.garlador.aviddev.httpClient;

import android.content.Context;

import com.garlador.aviddev.R;
import com.garlador.aviddev.api.handlers.BrowsePremiumUserResponseHandler;
import com.garlador.aviddev.api.handlers.LocationResponseHandler;
import com.garlador.aviddev.api.input.FindUsersInput;
import com.garlador.aviddev.api.input.NearMeInput;
import com.garlador.aviddev.api.output.BrowseUserResult;
import com.garlador.aviddev.api.output.NearIdsOutput;
import com.garlador.aviddev.api.output.Pos;
import com.garlador.aviddev.api.output.PremiumOutput;
import com.garlador.aviddev.api.output.ProfileSyncOutput;
import com.garlador.aviddev.api.output.RegisterOutput;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.model.bo.CallMessage;
import com.garlador.aviddev.model.bo.Filter;
import com.garlador.aviddev.model.bo.MediaContent;
import com.garlador.aviddev.util.AppFile;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.PreferenceKeeper;

import java.io.File;
import java.net.URLEncoder;

public class AppRequestBuilder {
	/**
	 * Set only by setContext and read only by editMyProfile. It stays null until setContext runs,
	 * so editMyProfile with a non-null tag line fails before that.
	 */
	private static Context context;
    /**
     * Read from the system property once, at class initialisation, so changing the property
     * afterwards does not affect requests built later; without the property the built-in default
     * is used.
     */
    private static final String BASE_URL = System.getProperty("aviddev.baseUrl", "http://api.service.example:3001");

    public static void setContext(Context appContext){
		context = appContext;
		
	}
    /**
     * POSTs a paged nearby-user search. Location and age come from the Filter, paging comes from
     * the NearMeInput, and the distance band always starts at 0 and ends at the filter's location
     * range.
     */
    public static AppHttpRequest getNearMe(NearMeInput input, Filter filter, AppResponseListener<BrowseUserResult.UserList> appResponseListener){
        AppHttpRequest request =  AppHttpRequest.getPostRequest(BASE_URL + "/user/find/near", appResponseListener);

        // Each addParam returns the same request, so the chain adds all these fields to one
        // request; maxDistance is sent as the string form of the range and requireAll is always 1.
        request
                .addParam("lat", filter.getLat())
                .addParam("lng", filter.getLng())
                .addParam("limit", input.getLimit())
                .addParam("skip", input.getSkip())
                .addParam("maxDistance", String.valueOf(filter.getLocRange()))
                .addParam("minDistance", String.valueOf(0))
                .addParam("minAge", filter.getAgeMin())
                .addParam("maxAge", filter.getAgeMax())
                .addParam("un", filter.getUserName())
                .addParam("requireAll", 1);

        // Each flag below is sent only when true, so an unset flag is left out of the request
        // rather than sent as false. For example, with isWink true and isFav false,
        // isWinkedBy=true is added and isFavBy is absent.
        if(filter.isHideInActUser()){
            request.addParam("active", filter.isHideInActUser());
        }

        if(filter.isWink()){
            request.addParam("isWinkedBy", filter.isWink());
        }

        if(filter.isFav()){
            request.addParam("isFavBy", filter.isFav());
        }
        if(filter.isHot()){
            request.addParam("isHot", filter.isHot());
        }

        // metaData is added on every call, including when the filter returns null for it.
        request.addParam("metaData", filter.getMetaData());
        return request;
    }

	/**
	 * Same parameters and flag rules as getNearMe, but it posts to the general find endpoint and
	 * pages with getPremiumSkip, so premium paging keeps its own offset separate from the nearby
	 * list.
	 */
	public static AppHttpRequest findUsersForPremiumLogin(NearMeInput input, Filter filter,
														  BrowsePremiumUserResponseHandler appResponseListener){
		AppHttpRequest request =  AppHttpRequest.getPostRequest(BASE_URL + "/user/find", appResponseListener);
		request
                .addParam("lat", filter.getLat())
                .addParam("lng", filter.getLng())
                .addParam("limit", input.getLimit())
                .addParam("skip", input.getPremiumSkip())
                .addParam("maxDistance", String.valueOf(filter.getLocRange()))
                .addParam("minDistance", String.valueOf(0))
                .addParam("minAge", filter.getAgeMin())
                .addParam("maxAge", filter.getAgeMax())
                .addParam("un", filter.getUserName())
                .addParam("requireAll", 1);

		if(filter.isHideInActUser()){
            request.addParam("active", filter.isHideInActUser());
		}

		if(filter.isWink()){
            request.addParam("isWinkedBy", filter.isWink());
		}

		if(filter.isFav()){
            request.addParam("isFavBy", filter.isFav());
		}
		if(filter.isHot()){
            request.addParam("isHot", filter.isHot());
		}

        // metaData is sent on every call, whatever the flags above were.
        request.addParam("metaData", filter.getMetaData());
		return request;
	}
	/**
	 * Registration with a profile picture. The name, device id and file are optional, but the four
	 * crop corners and pt=1 are always sent. The MIME type comes from the file extension:
	 * "/x/a.jpg" gives "image/jpg".
	 */
	public static AppHttpRequest registerMeWithImage(String filePath, String name, 
			String did, float x1, float y1, float x2, float y2, AppResponseListener<RegisterOutput> listener){
		AppHttpRequest request =  AppHttpRequest.getPostRequest(BASE_URL + "/me/register", listener);
		if(name != null)
			request.addParam("name", name);
		if(did != null)
			request.addParam("did", did);
		// The media part is attached only when a path is given, so registration without a picture
		// still sends the crop values.
		if(filePath != null)
			request.addFile("media",  new AppFile(new File(filePath), "image/" + getExt(filePath)));
		
		 request.addParam("x1", x1);
	     request.addParam("y1", y1);
	     request.addParam("x2", x2);
	     request.addParam("y2", y2);	
	     request.addParam("pt", 1);	
		return request;
	}

	/**
	 * Video variant of registration on the same endpoint. It sends rotate and flip instead of crop
	 * corners and builds the MIME type as "video/" plus the file extension.
	 */
	public static AppHttpRequest registerMeWithVideo(String filePath, String name, 
			String did, int rot, int flip, AppResponseListener<RegisterOutput> listener){
		AppHttpRequest request =  AppHttpRequest.getPostRequest(BASE_URL + "/me/register", listener);
		if(name != null)
			request.addParam("name", name);
		if(did != null)
			request.addParam("did", did);
		if(filePath != null)
			request.addFile("media",  new AppFile(new File(filePath), "video/" + getExt(filePath)));
		
		 request.addParam("rotate", rot);
		 request.addParam("flip", flip);
	     request.addParam("pt", 1);	
		return request;
	}

    /**
     * Returns the text after the last dot. For "clip.mp4" lastIndexOf gives 4, so substring(5) is
     * "mp4". With no dot, lastIndexOf is -1 and the whole path is returned.
     */
    private static String getExt(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

	/**
	 * Sends only the profile fields that are non-null, so a null field leaves that value out of
	 * the request. lat and lng are checked separately, so a position with only one coordinate
	 * sends only that one.
	 */
	public static AppHttpRequest editMyProfile(Profile input, AppResponseListener<String> listener){
		AppHttpRequest request = AppHttpRequest.getPostRequest(BASE_URL
                + "/me/profile/edit", listener);
        if(input.getDob() != null){
            // Concatenating with "" turns the value into its string form before it is sent.
            request.addParam("dob", "" + input.getDob());
        }
        if(input.getName() != null){
            request.addParam("name", input.getName());
        }
        if(input.getPos() != null && input.getPos().getLat() != null){
            request.addParam("lat", "" + input.getPos().getLat());
        }
        if(input.getPos() != null && input.getPos().getLng() != null){
            request.addParam("lng", "" + input.getPos().getLng());
        }
        if(input.getMetaData() != null){
            // The metadata object is serialised to a JSON string by AppUtil.getJson and sent as
            // one parameter.
            String metaData = AppUtil.getJson(input.getMetaData());
            request.addParam("metaData", metaData);
        }
		if(input.getSm() != null){
			// the default tag line is sent as a placeholder value
			if(input.getSm().equals(context.getString(R.string.tag_line_txt))){
				request.addParam("sm", "%abc%xyz");
			}else{
				request.addParam("sm", input.getSm());
			}

		}
        return request;
    }

    /**
     * The hot state is a path segment, so getHotUnhot(1, l) requests BASE_URL + "/me/hot/1".
     */
    public static AppHttpRequest getHotUnhot(int isHot, AppResponseListener<String> appResponseListener){
        return AppHttpRequest.getGetRequest(BASE_URL + "/me/hot/" + isHot, appResponseListener);
    }

	/**
	 * General registration where the caller passes the MIME type in fileType directly, instead of
	 * deriving it from the extension. rotate, the crop corners and pt=1 are always sent.
	 */
	public static AppHttpRequest register(String filePath, String name, String phone, String fileType,  String did, int rot, 
			 float x1, float y1, float x2, float y2, AppResponseListener<RegisterOutput> listener){
        AppHttpRequest request = AppHttpRequest.getPostRequest(BASE_URL + "/me/register", listener);

        if(name != null){
            request.addParam("name", name);
        }
        if(did != null){
            request.addParam("did", did);
        }
        request.addParam("rotate", rot);
        // The file is optional; fileType is used as given for the media part.
        if(filePath != null){
            request.addFile("media",  new AppFile(new File(filePath), fileType));
        }

        request.addParam("x1", x1);
        request.addParam("y1", y1);
        request.addParam("x2", x2);
        request.addParam("y2", y2);	
        request.addParam("pt", 1);

        return request;
    }
		
	/**
	 * Single-parameter POST built in one chain; the phone value is sent as given.
	 */
	public static AppHttpRequest addPhone(String phone, AppResponseListener<String> listener) {
        return AppHttpRequest.getPostRequest(BASE_URL + "/me/phone/add", listener).addParam("phone", phone);
    }
	
	/**
	 * Sends the phone number with its verification code under the key "vc".
	 */
	public static AppHttpRequest verifyPhone(String phone, String phVC, AppResponseListener<String> listener) {
		return AppHttpRequest.getPostRequest(BASE_URL + "/me/phone/verify", listener).addParam("phone", phone)
				.addParam("vc", phVC);

    }

    /**
     * primary is a path segment, for example 1 gives "/me/pic/upload/1". filePath must be
     * non-null, because both new File and getExt dereference it.
     */
    public static AppHttpRequest uploadUserImage(String filePath, int primary, AppResponseListener<MediaContent> appResponseListener){
        return AppHttpRequest.getPostRequest(BASE_URL + "/me/pic/upload/" + primary, appResponseListener)
        		.addFile("image", new AppFile(new File(filePath), "image/" + getExt(filePath)));
    }
    /**
     * Like uploadUserImage, with rotate and flip added as form fields and the part named "video"
     * with a "video/" MIME type.
     */
    public static AppHttpRequest uploadUserVideo(String filePath, int primary, int rotate, int flip, AppResponseListener<MediaContent> appResponseListener){
        return AppHttpRequest.getPostRequest(BASE_URL + "/me/video/upload/" + primary, appResponseListener)
        		.addParam("rotate", rotate).addParam("flip", flip)
        		.addFile("video", new AppFile(new File(filePath), "video/" + getExt(filePath)));
    }

    /**
     * Either phone or email may be null, and only the non-null ones are sent.
     */
    public static AppHttpRequest addContact(String phone, String email, AppResponseListener<String> listener){
        AppHttpRequest request = AppHttpRequest.getPostRequest(BASE_URL + "/me/contact/add", listener);
        if(phone != null){
            request.addParam("phone", phone);
        }
        if(email != null){
            request.addParam("email", email);
        }
        // amILoggedOut is added only when the PreferenceKeeper singleton reports the profile as
        // not active.
        if(!PreferenceKeeper.getInstance().isProfileActivate()){
            request.addParam("amILoggedOut", true);
        }
        return request;
    }
	
	/**
	 * Unlike verifyPhone, the code goes under the key "phVC", and every field, the code included,
	 * is optional.
	 */
	public static AppHttpRequest verifyContact(String phone, String email, String phVC, AppResponseListener<?> listener){
		AppHttpRequest request =  AppHttpRequest.getPostRequest(BASE_URL + "/me/contact/verify", listener);
		if(phone != null){
			request.addParam("phone", phone);
		}
		if(email != null){
			request.addParam("email", email);
		}
		if(phVC != null){
			request.addParam("phVC", phVC);
		}
		return request;
	}

    /**
     * Redeems a claim code, and the response is parsed as a RegisterOutput.
     */
    public static AppHttpRequest claimCode(String claimCode, AppResponseListener<RegisterOutput> listener){
        return AppHttpRequest.getPostRequest(BASE_URL + "/claimCode/use", listener).addParam("claimCode", claimCode);
    }

    /**
     * Searches inside a map rectangle given by its bottom-left and upper-right corners. The age,
     * name and flag filters come from the Filter held in the input. Paging and metadata are
     * appended after the flags.
     */
    public static AppHttpRequest findUsersWithin(FindUsersInput input, AppResponseListener<BrowseUserResult.UserList> listener){
        AppHttpRequest request = AppHttpRequest.getPostRequest(BASE_URL
                + "/user/find/within/", listener);
        // input.getFilter() must return non-null, because every filter getter below dereferences
        // it.
        Filter filter = input.getFilter();
        request.addParam("lngBottomLeft", input.getLngBottomLeft())
        		.addParam("latBottomLeft", input.getLatBottomLeft())
        		.addParam("lngUpperRight", input.getLngUpperRight())
        		.addParam("latUpperRight", input.getLatUpperRight())
        		.addParam("minAge", filter.getAgeMin())
        		.addParam("maxAge", filter.getAgeMax())
        		.addParam("un", filter.getUserName())
                .addParam("requireAll", 1);
        // Flags follow the same only-when-true rule as getNearMe, though in a different order.
        if(filter.isHot()){
            request.addParam("isHot", filter.isHot());
        }
        if(filter.isHideInActUser()){
            request.addParam("active", filter.isHideInActUser());
        }
        if(filter.isFav()){
            request.addParam("isFavBy", filter.isFav());
        }
        if(filter.isWink()){
            request.addParam("isWinkedBy", filter.isWink());
        }
        request
                .addParam("limit", input.getLimit())
                .addParam("skip", input.getSkip())
                .addParam("metaData", filter.getMetaData());

        return request;
    }
	
	/**
	 * The boolean becomes a path segment through string concatenation, so wink("u1", l, false)
	 * requests ".../user/wink/u1/false". loginRequired marks the request before it is returned.
	 */
	public static AppHttpRequest wink(String uid, AppResponseListener<String> listener, boolean isFromGame){
		return AppHttpRequest.getGetRequest(BASE_URL + "/user/wink/" + uid + "/" + isFromGame, listener).loginRequired();
    }

    /**
     * fav is a path segment, such as 1 or 0. The game origin is sent as a parameter instead of in
     * the path, and only when true.
     */
    public static AppHttpRequest fav(String uid, int fav, AppResponseListener<String> listener, boolean fromGame){
		AppHttpRequest req = AppHttpRequest.getGetRequest(BASE_URL + "/user/fav/" + uid + "/" + fav, listener).loginRequired();
        if(fromGame){
            req.addParam("isForWinkGame", fromGame);
        }
        return req;
	}

	/**
	 * Same shape as fav, with the block value as the last path segment; login is required.
	 */
	public static AppHttpRequest block(String uid, int block, AppResponseListener<String> listener){
        return AppHttpRequest.getGetRequest(BASE_URL + "/user/block/" + uid + "/" + block, listener).loginRequired();
    }

    /**
     * The user id goes in the path and the note text in the form body; login is required.
     */
    public static AppHttpRequest editPrivateNote(String uid, String note, AppResponseListener<String> listener) {
        return AppHttpRequest.getPostRequest(BASE_URL + "/user/note/edit/" + uid, listener).addParam("note", note).loginRequired();
    }

    public static AppHttpRequest getUserProfile(String uid, AppResponseListener<Profile> listener) {
		return AppHttpRequest.getGetRequest(BASE_URL + "/user/profile/" + uid, listener).loginRequired();
    }

    /**
     * GET whose device id is optional while pt=1 is always added; how GET parameters are encoded
     * is left to AppHttpRequest.
     */
    public static AppHttpRequest profileSync(String did, AppResponseListener<ProfileSyncOutput> listener) {
        AppHttpRequest request = AppHttpRequest.getGetRequest(BASE_URL + "/me/profile/sync", listener);
        if(did != null){
            request.addParam("did", did);
        }
        request.addParam("pt", 1);
        return request;
    }

    /**
     * The other user's id is the last path segment.
     */
    public static AppHttpRequest createRoom(String uid, AppResponseListener<String> listener) {
        return AppHttpRequest.getGetRequest(BASE_URL + "/room/create/" + uid, listener);
    }

    public static AppHttpRequest getWinkCount(AppResponseListener<Integer> appResponseListener){
        return AppHttpRequest.getGetRequest(BASE_URL + "/me/winked/by/count", appResponseListener);
    }

    /**
     * Uses a separate city-autocomplete service whose URL comes from its own system property, read
     * on every call. The query is URL-encoded so spaces and '&' in the text stay inside the q
     * value.
     */
    public static AppHttpRequest getLocationsBasedOnString(String str, LocationResponseHandler appResponseListener) {
        return AppHttpRequest.getGetRequest(System.getProperty("aviddev.cityUrl", "http://gd.geobytes.com/AutoCompleteCity") + "?q=" + URLEncoder.encode(str),appResponseListener);
    }

    /**
     * rotate and flip are sent only when type is "video", ignoring case; with a null type, neither
     * type nor those fields are sent. pt=1 is always added.
     */
    public static AppHttpRequest libraryMediaUpload(String filePath, String type,int rot, int flip, AppResponseListener<MediaContent> listener) {
        AppHttpRequest request =  AppHttpRequest.getPostRequest(BASE_URL + "/me/library/media/upload", listener);
        if(type != null){
            request.addParam("type", type);
            if(type.equalsIgnoreCase("video")){
                request.addParam("rotate", rot);
                request.addParam("flip", flip);
            }
        }
        // The part's MIME type is built from the file extension with an "image/" prefix.
        if(filePath != null){
            request.addFile("media",  new AppFile(new File(filePath), "image/" + getExt(filePath)));
        }

        request.addParam("pt", 1);
        return request;
    }

    /**
     * The whole key array is serialised to one JSON string and sent as the single "keys"
     * parameter.
     */
    public static AppHttpRequest libraryMediaSync(Long[] keys, AppResponseListener<Integer> listener) {
        AppHttpRequest request =  AppHttpRequest.getPostRequest(BASE_URL + "/me/library/media/sync", listener);
        request.addParam("keys", AppUtil.getJson(keys));
        return request;
    }

    /**
     * The media key is the last path segment.
     */
    public static AppHttpRequest meLibraryMediaDelete(String key, AppResponseListener<String> listener) {
        return AppHttpRequest.getGetRequest(BASE_URL + "/me/library/media/delete/" + key, listener);
    }

    /**
     * Sets primary profile media by key and sends the four crop corners, all of which are always
     * sent.
     */
    public static AppHttpRequest meMediaPrimary(String key, float orgX1, float orgY1, float orgX2, float orgY2, AppResponseListener<MediaContent> listener) {
        AppHttpRequest request =  AppHttpRequest.getPostRequest(BASE_URL + "/me/profile/primary/00", listener).addParam("key", key);
        request.addParam("x1", orgX1);
        request.addParam("y1", orgY1);
        request.addParam("x2", orgX2);
        request.addParam("y2", orgY2);

        return request;
    }

    /**
     * Device id is optional; pt=1 is always sent, as in registration and profile sync.
     */
    public static AppHttpRequest updateDeviceId(String did, AppResponseListener<String> listener) {
        AppHttpRequest request =  AppHttpRequest.getPostRequest(BASE_URL + "/me/device/update", listener);

        if(did != null){
            request.addParam("did", did);
        }
        request.addParam("pt", 1);

        return request;
    }

    /**
     * The call kind is picked from the flag: true ends the path with "/video", false with
     * "/audio".
     */
    public static AppHttpRequest createCall(String toUser, boolean isVideoCall, AppResponseListener<CallMessage> appResponseListener) {
        if (isVideoCall) {
            return AppHttpRequest.getGetRequest(BASE_URL + "/call/start/" + toUser + "/video", appResponseListener);
        } else {
            return AppHttpRequest.getGetRequest(BASE_URL + "/call/start/" + toUser + "/audio", appResponseListener);
        }
    }

    /**
     * The end, accept, active and detail call requests below differ only in the path segment
     * before the call id.
     */
    public static AppHttpRequest endCall(String sid, AppResponseListener<Integer> appResponseListener) {
        return AppHttpRequest.getGetRequest(BASE_URL + "/call/end/" + sid, appResponseListener);
    }

    public static AppHttpRequest acceptCall(String sid, AppResponseListener<Integer> appResponseListener) {
        return AppHttpRequest.getGetRequest(BASE_URL + "/call/accept/" + sid, appResponseListener);
    }

    public static AppHttpRequest informActiveCall(String sid, AppResponseListener<Integer> appResponseListener) {
        return AppHttpRequest.getGetRequest(BASE_URL + "/call/active/" + sid, appResponseListener);
    }

    public static AppHttpRequest getCallerDetails(String sid, AppResponseListener<CallMessage> appResponseListener) {
        return AppHttpRequest.getGetRequest(BASE_URL + "/call/detail/" + sid, appResponseListener);
    }

    /**
     * userIds is sent as one string exactly as the caller formatted it.
     */
    public static AppHttpRequest getAllUserProfile(String userIds, AppResponseListener<Profile[]> appResponseListener) {
        AppHttpRequest request =  AppHttpRequest.getPostRequest(BASE_URL + "/user/profiles", appResponseListener);
        request.addParam("userIds", userIds);
        return request;
    }

    /**
     * Builds the wink-game candidate list. Location comes from the Filter, not from pos. limit is
     * the caller's value, and no skip or requireAll is sent. Only the active and hot flags apply
     * here.
     */
    public static AppHttpRequest getWinkGameUsers(Pos pos, int limit, Filter filter, AppResponseListener<BrowseUserResult.UserList> appResponseListener) {
        AppHttpRequest request =  AppHttpRequest.getPostRequest(BASE_URL + "/user/find/wink/game", appResponseListener);

        request.addParam("lat", filter.getLat())
                .addParam("lng", filter.getLng())
                .addParam("limit", limit)
                .addParam("minAge", filter.getAgeMin())
                .addParam("maxAge", filter.getAgeMax())
                .addParam("un", filter.getUserName());

        if(filter.isHideInActUser()){
            request.addParam("active", filter.isHideInActUser());
        }

        if(filter.isHot()){
            request.addParam("isHot", filter.isHot());
        }

        request.addParam("metaData", filter.getMetaData());

        return request;
    }

    public static AppHttpRequest deleteRoom(String toUser, AppResponseListener<String> appResponseListener) {
        return AppHttpRequest.getGetRequest(BASE_URL + "/room/delete/" + toUser, appResponseListener);
    }

    /**
     * The boolean becomes "1" or "0" in the path.
     */
    public static AppHttpRequest dndSettigsApi(boolean isEnabled, AppResponseListener<String> appResponseListener) {
        return AppHttpRequest.getGetRequest(BASE_URL + "/me/dnd/" + (isEnabled ? "1" : "0"), appResponseListener);
    }

    public static AppHttpRequest deleteMyAccountApi(AppResponseListener<String> appResponseListener) {
        return AppHttpRequest.getGetRequest(BASE_URL + "/me/deactivate/", appResponseListener);
    }

    /**
     * The user id sits in the middle of the path; login is required.
     */
    public static AppHttpRequest notInterestedApi(String uuid, AppResponseListener<String> appResponseListener) {
        return AppHttpRequest.getGetRequest(BASE_URL + "/user/" + uuid + "/not/intersted", appResponseListener).loginRequired();
    }

    /**
     * Uploads chat-room media. filePath and type must be non-null, since the file is built
     * immediately and type is compared below. flip and isSD are always sent, while rotate is sent
     * only for video.
     */
    public static AppHttpRequest mediaUpload(String filePath, String type, String ref, String fileFormat, int rotation, int flip, boolean isSd, AppResponseListener<MediaContent> appResponseListener) {
        AppHttpRequest request =  AppHttpRequest.getPostRequest(BASE_URL + "/room/media/upload", appResponseListener).addFile("media",  new AppFile(new File(filePath), fileFormat)).addParam("type", type)
                .addParam("roomId", ref).addParam("isSD", isSd).addParam("flip", flip);

        if(type.equalsIgnoreCase("video")) {
            request.addParam("rotate", rotation);
        }
        return request;
    }

    /**
     * Both the room id and the latest message time are path segments; the long is written in
     * decimal.
     */
    public static AppHttpRequest updateLRT(String sdRoomId, long sdLatestMsgTime, AppResponseListener<String> appResponseListener) {
        return AppHttpRequest.getGetRequest(BASE_URL + "/room/" + sdRoomId + "/update/lrt/" + sdLatestMsgTime, appResponseListener);
    }

    /**
     * Room id and content time identify the media to delete in the path.
     */
    public static AppHttpRequest deleteSDMedia(String sdRoomId, long contentTime, AppResponseListener<String> appResponseListener) {
        return AppHttpRequest.getGetRequest(BASE_URL + "/room/media/delete/" + sdRoomId + "/" + contentTime, appResponseListener);
    }

    /**
     * Posts the coordinate pair only; the response is parsed as a NearIdsOutput.
     */
    public static AppHttpRequest findNearIds(Double lat, Double lng, AppResponseListener<NearIdsOutput> nearIdsAppResponseListener) {
        return AppHttpRequest.getPostRequest(BASE_URL + "/user/find/near/ids", nearIdsAppResponseListener).addParam("lat", lat).addParam("lng", lng);
    }

    /**
     * Sends the subscription type with the data and signature strings exactly as given.
     */
    public static AppHttpRequest setPremium(int pId, String data, String signature, AppResponseListener<PremiumOutput> appResponseListener) {
        return AppHttpRequest.getPostRequest(BASE_URL + "/me/set/premium/android", appResponseListener).addParam("sub_type", pId).addParam("data", data).addParam("signature", signature);
    }

    public static AppHttpRequest meOut(AppResponseListener<Integer> appResponseListener) {
        return AppHttpRequest.getGetRequest(BASE_URL + "/me/out", appResponseListener);
    }

    public static AppHttpRequest meIn(AppResponseListener<Integer> appResponseListener) {
        return AppHttpRequest.getGetRequest(BASE_URL + "/me/in", appResponseListener);
    }

    /**
     * Same coordinate pair as findNearIds, sent to the distance-limit endpoint; the response is
     * parsed as a Float.
     */
    public static AppHttpRequest getLimitDistance(Double lat, Double lng, AppResponseListener<Float> appResponseListener){
        return AppHttpRequest.getPostRequest(BASE_URL + "/me/distance/limit", appResponseListener).addParam("lng", lng).addParam("lat", lat);
    }

    /**
     * Uploads new primary media with crop corners. The file is attached before fileType is
     * checked, so a null fileType still goes to AppFile while the type parameter is left out.
     */
    public static AppHttpRequest uploadMediaWithCoords(String filePath, float orgX1, float orgY1, float orgX2, float orgY2, String fileType, int rot, int flip, AppResponseListener<MediaContent> appResponseListener) {
        AppHttpRequest request = AppHttpRequest.getPostRequest(BASE_URL + "/me/profile/primary/set", appResponseListener);
        request.addFile("media",  new AppFile(new File(filePath), fileType));
        if(fileType != null){
            request.addParam("type", fileType);
            // rotate is sent only when fileType equals "video", ignoring case; flip and the crop
            // corners are always sent.
            if(fileType.equalsIgnoreCase("video")){
            	request.addParam("rotate", rot);
            }
        }
        request.addParam("x1", orgX1);
        request.addParam("y1", orgY1);
        request.addParam("x2", orgX2);
        request.addParam("y2", orgY2);	
        request.addParam("flip", flip);
        return request;
    }

    /**
     * Reuses existing room media by room id and content time, which is sent as mediaKey.
     */
    public static AppHttpRequest mediaUploadForSDPrivateLib(String roomId, long contentTime, AppResponseListener<MediaContent> appResponseListener) {
        return AppHttpRequest.getPostRequest(BASE_URL + "/room/media/upload/library", appResponseListener).addParam("roomId", roomId).addParam("mediaKey", contentTime);
    }

    /**
     * Both values are added to a GET request as parameters.
     */
    public static AppHttpRequest publishMsgForDND(String toUser, String type, AppResponseListener<String> appResponseListener) {
        return AppHttpRequest.getGetRequest(BASE_URL + "/call/publish/missed", appResponseListener).addParam("toUser", toUser).addParam("type", type);
    }

    /**
     * Sends the media key as a parameter on a GET to the primary-profile sync path.
     */
    public static AppHttpRequest profileMediaCancelCall(long key, AppResponseListener<String> appResponseListener) {
        return AppHttpRequest.getGetRequest(BASE_URL + "/me/profile/primary/sync", appResponseListener).addParam("key", key);
    }
}
