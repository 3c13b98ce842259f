package space.zallera.realitymini.net;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import space.zallera.realitymini.net.model.InstanceModels;

/** The instances a user can sync and what each one holds. */
public final class InstanceService {
    private InstanceService() {}

    /** Owned instances first, then those the user is a member of. */
    public static List<InstanceModels.InstanceSummary> listInstances(String token) throws Exception {
        InstanceModels.InstancesResponse response = ApiClient.parse(
                ApiClient.getJson("/instances", token), InstanceModels.InstancesResponse.class);
        List<InstanceModels.InstanceSummary> all = new ArrayList<>();
        if (response.owned() != null) all.addAll(response.owned());
        if (response.member() != null) all.addAll(response.member());
        return all;
    }

    /** The published pack v2; an {@link ApiException} with status 404 when there is none. */
    public static InstanceModels.PackManifest fetchPackManifest(String token, String instanceId) throws Exception {
        return ApiClient.parse(ApiClient.getJson(path(instanceId) + "/pack", token),
                InstanceModels.PackManifest.class);
    }

    /**
     * The content manifest; {@code light} asks the server to leave out the per-file download
     * URLs, which are fetched again without it only when a file needs one.
     */
    public static InstanceModels.ContentPayload fetchContent(String token, String instanceId, boolean light)
            throws Exception {
        return ApiClient.parse(ApiClient.getJson(path(instanceId) + "/content?light=" + light, token),
                InstanceModels.ContentPayload.class);
    }

    private static String path(String instanceId) {
        return "/instances/" + URLEncoder.encode(instanceId, StandardCharsets.UTF_8);
    }
}
