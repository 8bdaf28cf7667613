/*
 * Logs a model-resource load failure through MobileVisionBase.LOGGER. As a component factory it
 * yields a new ModelPreloader only when the container's set of RecordingController components is
 * empty; a non-empty set raises a CodedException built from its iterator.
 */
package mlkit.vision;

import errors.CodedException;

import tasks.OnFailureListener;

import components.ComponentContainer;
import components.ComponentFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public final class ModelPreloader implements OnFailureListener, ComponentFactory {
    /**
     * INSTANCE is the failure listener that MobileVisionBase registers.
     */
    public static final ModelPreloader INSTANCE = new ModelPreloader();
    public static final ModelPreloader INSTANCE_ALT = new ModelPreloader();

    @Override // tasks.OnFailureListener
    public void onFailure(Exception exc) {
        MobileVisionBase.LOGGER.error("MobileVisionBase", "Error preloading model resource", exc);
    }

    @Override // components.ComponentFactory
    public Object getComponents(ComponentContainer componentContainer) {
        Set set = componentContainer.setOf(RecordingController.class);
        ModelPreloader modelPreloader = new ModelPreloader();
        new HashMap();
        new HashMap();
        Iterator it = set.iterator();
        if (it.hasNext()) {
            throw CodedException.create(it);
        }
        return modelPreloader;
    }
}
