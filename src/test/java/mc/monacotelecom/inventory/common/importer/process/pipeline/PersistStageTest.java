/*
 * Unit tests of PersistStage on an anonymous subclass with no repository behind it. They show how
 * an ActionType and each target's id choose the SAVE or UPDATE action, and the order in which an
 * update action's four functions are called. Calls are recorded in the done list. The run helper
 * sets the action type and targets before running, so each call works on a fresh target list.
 */
package mc.monacotelecom.inventory.common.importer.process.pipeline;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mc.monacotelecom.importer.ActionType;
import mc.monacotelecom.inventory.common.importer.domain.entity.IEntity;
import mc.monacotelecom.inventory.common.importer.process.pipeline.PersistStage.PersistActionType;
import mc.monacotelecom.inventory.example.SimCard;

import org.junit.jupiter.api.Test;

class PersistStageTest {

    /**
     * An empty anonymous subclass, so the only actions that exist are the ones each test
     * registers.
     */
    final PersistStage<SimCard> persistStage = new PersistStage<>() {
    };
    final List<String> done = new ArrayList<>();

    /**
     * The id decides whether PERSIST saves or updates, so the tests set it directly; a null id
     * means the card is not yet stored.
     */
    static SimCard simCard(Long id, String iccid) {
        SimCard simCard = new SimCard(iccid);
        simCard.setId(id);
        return simCard;
    }

    void run(ActionType actionType, SimCard... target) {
        persistStage.setActionType(actionType);
        persistStage.setTarget(List.of(target));
        persistStage.run();
    }

    @Test
    void persistBecomesSaveOrUpdateByDatabaseIdAndOtherActionTypesMapByName() {
        persistStage.addAction(PersistActionType.SAVE, persistStage.new PersistStageSaveAction((simCard, previous) -> {
            done.add("SAVE " + simCard.getIccid());
            return simCard;
        }));
        persistStage.addAction(PersistActionType.UPDATE, persistStage.new PersistStageUpdateAction<SimCard>((simCard, previous) -> {
            done.add("UPDATE " + simCard.getIccid());
            return simCard;
        }));

        // Under PERSIST, the card with a null id goes to SAVE and the card with id 7 goes to
        // UPDATE.
        run(ActionType.PERSIST, simCard(null, "new"), simCard(7L, "stored"));
        // UPDATE reaches the UPDATE action even with a null id, because action types other than
        // PERSIST map by name.
        run(ActionType.UPDATE, simCard(null, "other"));

        assertThat(done).containsExactly("SAVE new", "UPDATE stored", "UPDATE other");
        // Only SAVE and UPDATE are registered, so DELETE has no action and the stage refuses it
        // instead of doing nothing.
        assertThatThrownBy(() -> run(ActionType.DELETE, simCard(7L, "stored")))
                .isInstanceOf(IllegalArgumentException.class).hasMessage("Action type DELETE not implemented");
    }

    @Test
    void anUpdateFeedsWhatItRetrievesToItsComputerUpdaterAndPostProcessorOncePerAction() {
        List<List<IEntity>> postProcessed = new ArrayList<>();
        // The four functions are a retriever that gives the stored version of a card, a computer
        // and an updater that receive that version as previous, and a post-processor called with
        // the whole target list.
        persistStage.addAction(PersistActionType.UPDATE, persistStage.new PersistStageUpdateAction<SimCard>(
                simCard -> Optional.of(simCard(simCard.getId(), "old-" + simCard.getIccid())),
                (simCard, previous) -> done.add("compute " + previous.get().getIccid()),
                (simCard, previous) -> {
                    done.add("update " + previous.get().getIccid());
                    return simCard;
                },
                (simCards, retrieved) -> {
                    postProcessed.add(List.copyOf(simCards));
                    postProcessed.add(List.copyOf(retrieved));
                    return simCards;
                }));
        SimCard first = simCard(1L, "a");
        SimCard second = simCard(2L, "b");

        run(ActionType.PERSIST, first, second);

        // For each card the computer runs before the updater, and both see the retrieved old-
        // version.
        assertThat(done).containsExactly("compute old-a", "update old-a", "compute old-b", "update old-b");
        // Two recorded lists mean the post-processor ran once for both cards, not once per card.
        assertThat(postProcessed).hasSize(2);
        assertThat(postProcessed.get(0)).containsExactly(first, second);
        assertThat(postProcessed.get(1)).extracting(entity -> ((SimCard) entity).getIccid()).containsExactly("old-a", "old-b");
        assertThat(persistStage.getBackup()).isEmpty();
    }
}
