/*
 * Stand-in for modlauncher's ITransformationService, compiled for the build and the example host only and never packed into
 * the mod jar. The lifecycle hooks that are called.
 */
package cpw.mods.modlauncher.api;

import java.util.List;
import java.util.Set;

@SuppressWarnings("rawtypes")
public interface ITransformationService {
    String name();

    void initialize(IEnvironment environment);

    void onLoad(IEnvironment env, Set<String> otherServices);

    List<ITransformer> transformers();
}
