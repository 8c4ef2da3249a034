package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Play services' wearable entry point (not served; a watch can't be had here). No
 * watch is ever connected: there are no nodes, no data or message event ever comes (so a listener
 * is never called and nothing needs keeping), and a message sent to a node fails because that
 * node is not connected.
 */
public final class Wearable {

    public static final Api API = new Api();

    public static final DataApi DataApi = new DataApi() {
        @Override
        public void addListener(GoogleApiClient client, DataListener listener) {
        }

        @Override
        public void removeListener(GoogleApiClient client, DataListener listener) {
        }
    };

    public static final MessageApi MessageApi = new MessageApi() {
        @Override
        public void addListener(GoogleApiClient client, MessageListener listener) {
        }

        @Override
        public void removeListener(GoogleApiClient client, MessageListener listener) {
        }

        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, final String nodeId,
                                                            final String path, byte[] data) {
            return new PendingResult<SendMessageResult>(new SendMessageResult() {
                @Override
                public String toString() {
                    return "SendMessageResult{status=TARGET_NODE_NOT_CONNECTED, node=" + nodeId
                            + ", path=" + path + "}";
                }
            });
        }
    };

    public static final NodeApi NodeApi = new NodeApi() {
        @Override
        public void addListener(GoogleApiClient client, NodeListener listener) {
        }

        @Override
        public void removeListener(GoogleApiClient client, NodeListener listener) {
        }

        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
                @Override
                public List<Node> getNodes() {
                    return Collections.emptyList();
                }
            });
        }
    };

    private Wearable() {
    }
}
