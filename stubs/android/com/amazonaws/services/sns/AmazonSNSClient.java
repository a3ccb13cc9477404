// Stand-in for the AWS SNS client (aws-android-sdk-sns is not served here). The push service is a
// host that isn't rebuilt: registering a device there gives back an endpoint ARN for its push
// token. This stand-in keeps those endpoints in memory, one per token, as the service would, and
// offers only the members the app calls.
package com.amazonaws.services.sns;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.DeleteEndpointRequest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AmazonSNSClient {

    /** Endpoint ARN to its registration request, for every endpoint created and not deleted. */
    public static final Map<String, CreatePlatformEndpointRequest> ENDPOINTS = new LinkedHashMap<>();

    private final AWSCredentials credentials;
    private String endpoint;
    private Region region;

    public AmazonSNSClient(AWSCredentials credentials) {
        this.credentials = credentials;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest request) {
        synchronized (ENDPOINTS) {
            for (Map.Entry<String, CreatePlatformEndpointRequest> e : ENDPOINTS.entrySet()) {
                if (e.getValue().getToken().equals(request.getToken())) {
                    return new CreatePlatformEndpointResult().withEndpointArn(e.getKey());
                }
            }
            String arn = request.getPlatformApplicationArn().replace(":app/", ":endpoint/") + "/" + UUID.randomUUID();
            ENDPOINTS.put(arn, request);
            return new CreatePlatformEndpointResult().withEndpointArn(arn);
        }
    }

    public void deleteEndpoint(DeleteEndpointRequest request) {
        synchronized (ENDPOINTS) {
            ENDPOINTS.remove(request.getEndpointArn());
        }
    }
}
