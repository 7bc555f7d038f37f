/*
 * Applies one registered persist action to each entity of a target collection, then runs
 * post-processors over the entities those actions touched. Callers register actions per
 * PersistActionType with addAction, set target, actionType, excludedIds and saveDepth, then call
 * run. Each action optionally retrieves a previous entity, computes on it and updates the target.
 * It puts that previous entity in the shared backup list when the action has a post-processor.
 * After the loop, each post-processor receives its action's targets plus the backup, and its
 * result goes to updateTargets.
 */
package mc.monacotelecom.inventory.common.importer.process.pipeline;

import static java.lang.String.format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import mc.monacotelecom.importer.ActionType;
import mc.monacotelecom.importer.pipeline.Pipeline;
import mc.monacotelecom.inventory.common.importer.domain.entity.IEntity;

@Data
public abstract class PersistStage<T extends IEntity> implements Pipeline.Stage {

    /**
     * Filled only through addAction; Lombok generates a getter but no setter.
     */
    @Setter(AccessLevel.NONE)
    private EnumMap<PersistActionType, PersistStageAction<?>> actions;

    Collection<Long> excludedIds;
    Collection<T> target;
    /**
     * The element iterateTarget is handling; it still holds the last element after a run.
     */
    T current;
    ActionType actionType;
    int saveDepth;
    /**
     * Filled during one run with entities retrieved by actions that have a post-processor, and
     * cleared at the start and at the end of each run.
     */
    final List<IEntity> backup = new ArrayList<>();

    protected PersistStage() {
        actions = new EnumMap<>(PersistActionType.class);
    }

    public void run() {

        // Both maps are keyed by action instance, so a post-processor is recorded once per action
        // however many targets used it.
        final HashMap<PersistStageAction<?>, BiFunction<Collection<T>, Collection<IEntity>, Collection<T>>> postProcessors = new HashMap<>();
        final HashMap<PersistStageAction<?>, Collection<T>> nodesPerAction = new HashMap<>();
        // A run that threw before its end leaves its retrieved entities here.
        backup.clear();
        
        this.iterateTarget((targetObject, hasNext) -> {
            // PERSIST picks SAVE for an entity without a database id and UPDATE otherwise. Other
            // action types map by name, e.g. DELETE to DELETE. A name with no matching constant
            // makes valueOf throw IllegalArgumentException.
            var persistAction = (ActionType.PERSIST.equals(this.getActionType()))
                    ? targetObject.getDatabaseId() == null ? PersistActionType.SAVE : PersistActionType.UPDATE
                    : PersistActionType.valueOf(this.getActionType().toString());

            // An action type with no registered action aborts the run at that element; earlier
            // elements stay processed.
            final PersistStageAction<?> action = Optional.ofNullable(actions.get(persistAction))
                    .orElseThrow(() -> new IllegalArgumentException(String.format("Action type %s not implemented", persistAction)));

            action.execute(targetObject.getInstance(), backup);

            // Subclass hook; execute may already have called it with the updater's result.
            this.updateTarget(targetObject);

            if (action.getPostProcessor().isPresent()) {
                action.getPostProcessor().ifPresent(pp -> postProcessors.put(action, pp));
            }

            // Collects targets per action, e.g. two elements both handled by SAVE end as a
            // two-element list under the SAVE action.
            nodesPerAction.merge(action, Collections.singletonList(targetObject), (x, y) -> Stream.of(x, y)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList()));
        });

        // Each post-processor sees only its own action's targets but the backup filled by every
        // action in this run.
        postProcessors.forEach((action, postProcessor) -> updateTargets(postProcessor.apply(Optional.ofNullable(nodesPerAction.get(action)).orElseGet(ArrayList::new), backup)));

        backup.clear();
    }

    public <U extends IEntity> void addAction(PersistActionType actionType, PersistStageAction<U> persistStageAction) {
        actions.put(actionType, persistStageAction);
    }

    /**
     * The Boolean tells the consumer whether more elements follow. target must be set before run.
     */
    protected void iterateTarget(BiConsumer<T, Boolean> consumer) {
        for (Iterator<T> targetIterator = target.iterator(); targetIterator.hasNext(); ) {
            current = targetIterator.next();
            consumer.accept(current, targetIterator.hasNext());
        }
    }

    protected void updateTarget(T updated) {
        // sub classes override if additional scope actions are needed to be done
    }

    /**
     * The default looks up each target in updated by equals and takes no action on a match;
     * subclasses override to apply post-processor results.
     */
    protected void updateTargets(Collection<T> updated) {
        // sub classes override if additional scope actions are needed to be done
        for (T currentObject : target) {
            updated.stream()
                    .filter(currentObject::equals)
                    .findAny()
                    .ifPresent(u -> {
                        // do nothing for now
                    });
        }
    }

    public enum PersistActionType {
        DELETE, SAVE, UPDATE
    }

    @Getter
    public abstract class PersistStageAction<U extends IEntity> {
        private final Optional<Function<T, Optional<U>>> retriever;
        private final Optional<BiConsumer<T, Optional<U>>> computer;
        private final Optional<BiFunction<T, Optional<U>, T>> updater;
        private final Optional<BiFunction<Collection<T>, Collection<IEntity>, Collection<T>>> postProcessor;
        /**
         * Builds a lazy message from the target and previous entity; every subclass constructor
         * must supply one.
         */
        private final BiFunction<T, Optional<U>, Supplier<String>> messageSupplier;
        private T target;
        private Optional<U> previous;


        protected PersistStageAction(
                Optional<Function<T, Optional<U>>> retriever,
                Optional<BiConsumer<T, Optional<U>>> computer,
                Optional<BiFunction<T, Optional<U>, T>> updater,
                Optional<BiFunction<Collection<T>, Collection<IEntity>, Collection<T>>> postProcessor,
                BiFunction<T, Optional<U>, Supplier<String>> messageSupplier) {
            this.retriever = retriever;
            this.computer = computer;
            this.updater = updater;
            this.messageSupplier = messageSupplier;
            this.postProcessor = postProcessor;
        }

        public void execute(T target, List<IEntity> copies) {
            this.target = target;
            // Without a retriever, previous is empty, so computer and updater receive
            // Optional.empty().
            this.previous = retriever.flatMap(f -> f.apply(target));
            computer.ifPresent(c -> c.accept(target, previous));
            // updateTarget resolves to the enclosing stage's hook, called with the entity the
            // updater returns.
            updater.ifPresent(u -> updateTarget(u.apply(target, previous)));
            // Adds previous to copies only when this action has a post-processor and the retriever
            // found something.
            postProcessor
                    .flatMap(pp -> previous)
                    .ifPresent(copies::add);
        }

    }

    /**
     * Save actions have no retriever, so computer and updater always get an empty Optional and
     * nothing reaches the backup.
     */
    public class PersistStageSaveAction extends PersistStageAction<T> {
        public PersistStageSaveAction(BiFunction<T, Optional<T>, T> updater) {
            super(Optional.empty(),
                    Optional.empty(),
                    Optional.ofNullable(updater),
                    Optional.empty(),
                    (t, p) -> () -> format("Created = %s", t.getDatabaseId()));
        }

        public PersistStageSaveAction(BiConsumer<T, Optional<T>> computer,
                                      BiFunction<T, Optional<T>, T> updater) {
            super(Optional.empty(),
                    Optional.ofNullable(computer),
                    Optional.ofNullable(updater),
                    Optional.empty(),
                    (t, p) -> () -> format("Created %s=%s", t.getClass().getSimpleName(), t.getDatabaseId()));
        }

        public PersistStageSaveAction(BiConsumer<T, Optional<T>> computer,
                                      BiFunction<T, Optional<T>, T> updater,
                                      BiFunction<Collection<T>, Collection<IEntity>, Collection<T>> postProcessor) {
            super(Optional.empty(),
                    Optional.ofNullable(computer),
                    Optional.ofNullable(updater),
                    Optional.ofNullable(postProcessor),
                    (t, p) -> () -> format("Created %s=%s", t.getClass().getSimpleName(), t.getDatabaseId()));
        }
    }

    /**
     * Only the four-argument form sets a retriever, so only it can add entities to the backup for
     * its post-processor.
     */
    public class PersistStageUpdateAction<U extends IEntity> extends PersistStageAction<U> {
        public PersistStageUpdateAction(BiFunction<T, Optional<U>, T> updater) {
            super(Optional.empty(),
                    Optional.empty(),
                    Optional.ofNullable(updater),
                    Optional.empty(),
                    (t, p) -> () -> format("Updated = %s", t.getDatabaseId()));
        }

        public PersistStageUpdateAction(Function<T, Optional<U>> retriever,
                                        BiConsumer<T, Optional<U>> computer,
                                        BiFunction<T, Optional<U>, T> updater,
                                        BiFunction<Collection<T>, Collection<IEntity>, Collection<T>> postProcessor) {
            super(Optional.ofNullable(retriever),
                    Optional.ofNullable(computer),
                    Optional.ofNullable(updater),
                    Optional.ofNullable(postProcessor),
                    (t, p) -> () -> format("Updated %s=%s", t.getClass().getSimpleName(), t.getDatabaseId()));
        }
    }

    public class PersistStageDeleteAction<U extends IEntity> extends PersistStageAction<U> {
        /**
         * Delete actions carry only an updater, so previous is always empty and nothing reaches
         * the backup.
         */
        public PersistStageDeleteAction(BiFunction<T, Optional<U>, T> updater) {
            super(Optional.empty(),
                    Optional.empty(),
                    Optional.ofNullable(updater),
                    Optional.empty(),
                    (t, p) -> () -> format("Deleted = %s", t.getDatabaseId()));
        }
    }
}
