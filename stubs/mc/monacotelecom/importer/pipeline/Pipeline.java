// Stand-in for the importer framework's Pipeline (outside code that no registry serves):
// a run made of stages, giving the nodes it produced.
package mc.monacotelecom.importer.pipeline;

import java.util.Collection;
import java.util.Optional;

public interface Pipeline<T> {

    void run();

    <S extends Stage> Optional<S> getStageByType(Class<S> stageType);

    Collection<T> getOutput();

    interface Stage {
    }
}
