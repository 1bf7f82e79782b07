package welrenex;

import java.io.Serializable;
import java.util.List;

/**
 * A client's session: logs its ad events, requests config updates, and resumes or pauses its runners.
 */
public interface AdSession {
    void logAdRequested(PlacementType adType);

    void logImpression(PlacementConfig config, int adTypeId, PlacementType adType, String appVersion, int sdkVersion);

    AdClient.ClientState getState();

    void pause(Callback2<Void, Boolean> callback);

    void logSuitable(List<Integer> ids, PlacementType adType);
    
    KeyValueStore<String, Serializable> getProperties();

    void requestConfigUpdate();

    void resume();
}
