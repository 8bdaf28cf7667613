/*
 * Keeps SdkRuntime.defaultNetwork in step with the system default network and drives recovery from
 * it. onAvailable stores the network, retries a pending account request, resumes pending work,
 * rejoins chat and posts a channel task. onCapabilitiesChanged opens the HTTP gate once the stored
 * network has internet and is validated. onLost clears the holder only when the lost network is
 * the stored one.
 */
package app.bridge;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.chat.ChannelTask;
import app.chatroom.ImRoomState;
import app.chatroom.ImManager;
import app.logging.BridgeLogger;
import app.net.NetworkHolder;

import java.util.Objects;

/**
 * Default-network callback bound to one runtime generation; callbacks from an
 * older generation are ignored.
 */
public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    public final long generation;

    public NetworkStateCallback(long generation) {
        super();
        this.generation = generation;
    }

    @Override
    public final void onAvailable(Network network) {
        if (this.generation == SdkRuntime.generation.get()) {
            NetworkHolder holder = SdkRuntime.defaultNetwork;
            // The change flag is set under the holder lock, but the notification runs after the
            // lock is released.
            boolean changed = false;
            synchronized (holder) {
                // A repeated onAvailable for the same network sends no change notification but
                // still runs the recovery steps below.
                if (!Objects.equals(holder.network, network)) {
                    holder.network = network;
                    changed = true;
                }
            }
            if (changed) {
                SdkRuntime.onDefaultNetworkChanged("available");
            }
            ImSessionMap recovery = SdkRuntime.state;
            RoomRequest entry = recovery.desiredRoomFor(this.generation);
            if (entry != null) {
                RoomCredentialRequest request = entry.request;
                if (request != null) {
                    // A desired room entry for this generation that has a credential request gets
                    // that request retried with the flag true.
                    SdkRuntime.retryAccountRequest(request, true);
                }
            }
            boolean resume;
            synchronized (recovery) {
                // Pending work resumes only when recovery was requested for this same generation;
                // both values are read under the recovery lock.
                resume = generation == recovery.generation && recovery.recoveryRequested;
            }
            if (resume) {
                SdkRuntime.resumePendingWork();
            }
            ImManager chatSession = recovery.ownerFor(this.generation);
            if (recovery.shouldRejoin(this.generation) && chatSession != null) {
                long currentGeneration = this.generation;
                ImRuntimeSession session = SdkRuntime.activeSession;
                if (session == null) {
                    // Returning here when there is no active session also skips posting the
                    // channel task below.
                    return;
                }
                SdkRuntime.rejoinChat(currentGeneration, session, chatSession, true);
            }
            if (chatSession != null) {
                ImRoomState channel = chatSession.getClient();
                // Posted whenever an owner exists for this generation, whether or not a rejoin
                // happened.
                channel.post(new ChannelTask(channel, 3));
            }
        }
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        if (this.generation == SdkRuntime.generation.get()) {
            NetworkHolder holder = SdkRuntime.defaultNetwork;
            boolean isDefault;
            synchronized (holder) {
                // Only capability changes of the stored default network count.
                isDefault = Objects.equals(holder.network, network);
            }
            if (isDefault) {
                if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    // A false result from open() skips both the log line and onHttpResumed.
                    if (!SdkRuntime.networkGate.open()) {
                        return;
                    }
                    BridgeLogger.info("SdkRuntime", "default network validated; HTTP requests resumed");
                    SdkRuntime.onHttpResumed(SdkRuntime.config());
                }
            }
        }
    }

    @Override
    public final void onLost(Network network) {
        if (generation != SdkRuntime.generation.get()) {
            return;
        }
        NetworkHolder holder = SdkRuntime.defaultNetwork;
        synchronized (holder) {
            // Losing a network other than the stored default is ignored and leaves the holder
            // unchanged.
            if (!Objects.equals(holder.network, network)) {
                return;
            }
            holder.network = null;
        }
        SdkRuntime.onDefaultNetworkChanged("lost");
    }
}
