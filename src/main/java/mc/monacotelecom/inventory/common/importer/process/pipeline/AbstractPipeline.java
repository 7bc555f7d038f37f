/*
 * Holds a fixed, ordered list of stages and looks them up by type or by index; subclasses decide
 * how the stages run.
 */
package mc.monacotelecom.inventory.common.importer.process.pipeline;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import mc.monacotelecom.importer.ImportLine;
import mc.monacotelecom.importer.pipeline.Pipeline;
import mc.monacotelecom.inventory.common.importer.domain.entity.IEntity;

public abstract class AbstractPipeline<T extends IEntity> implements Pipeline<T> {
    private List<Stage> stages;

    public AbstractPipeline(Stage... stages) {
        this.stages = Arrays.asList(stages);

        // This runs inside the constructor, before any subclass field initializers, so an override
        // must not rely on them.
        this.setup();
    }

    protected void setup() {
    }

    @Override
    public <S extends Stage> Optional<S> getStageByType(Class<S> stageType) {
        // Returns a stage whose class is stageType or a subtype of it. The cast is unchecked.
        return (Optional<S>) stages.stream()
                .filter(s -> stageType.isAssignableFrom(s.getClass()))
                .findAny();
    }

    public <S extends Stage> Optional<S> getStageByPosition(int position) {
        // An index outside 0..size-1 gives empty rather than throwing. The unchecked cast means a
        // wrong S fails only where the caller uses it.
        if (position >= 0 && position < stages.size()) {
            return Optional.of((S) stages.get(position));
        } else {
            return Optional.empty();
        }
    }

    public Collection<? extends ImportLine> getErrors() {
        return null;
    }

}
