// Stands in for the Salesforce Mobile SDK fork: FileRequests, the Chatter files requests.
package com.salesforce.androidsdk.rest.files;

import com.salesforce.androidsdk.rest.RestRequest;
import com.salesforce.androidsdk.rest.RestRequest.RestMethod;

public class FileRequests {

    public static final String API_VERSION = "v33.0";

    /** /services/data/<version>/chatter/users/<userId or me>/files[/suffix][?page=n] */
    private static RestRequest userFiles(String userId, String suffix, Integer page) {
        String path = "/services/data/" + API_VERSION + "/chatter/users/" + (userId == null ? "me" : userId)
                + "/files" + suffix + (page == null ? "" : "?page=" + page);
        return new RestRequest(RestMethod.GET, path);
    }

    public static RestRequest ownedFilesList(String userId, Integer page) {
        return userFiles(userId, "", page);
    }

    public static RestRequest filesInUsersGroups(String userId, Integer page) {
        return userFiles(userId, "/filter/groups", page);
    }

    public static RestRequest filesSharedWithUser(String userId, Integer page) {
        return userFiles(userId, "/filter/sharedwithme", page);
    }
}
