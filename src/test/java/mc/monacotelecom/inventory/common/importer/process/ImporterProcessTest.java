/*
 * Spring Boot tests of an import run through ImporterService and ImporterProcess, wired by the
 * example application. They check four things: a launch is refused while the newest history is
 * STARTED, a history is closed when the upload fails, each bad row is stored once with its text
 * cut to length, and an importer without tags is rejected. The repositories are cleared before
 * each test, so one test's histories, errors and SIM cards never reach the next. The last test
 * wires its own ImporterProcess by hand, which lets it use an untagged importer without touching
 * the shared context.
 */
package mc.monacotelecom.inventory.common.importer.process;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mc.monacotelecom.importer.ImportParameters;
import mc.monacotelecom.importer.ImporterProcessStatus;
import mc.monacotelecom.importer.ImporterProcessStatus.ImportStatus;
import mc.monacotelecom.importer.generic.ImportTag;
import mc.monacotelecom.inventory.common.importer.domain.entity.IEntity;
import mc.monacotelecom.inventory.common.importer.domain.entity.ImportHistory;
import mc.monacotelecom.inventory.common.importer.domain.repository.ImportErrorRepository;
import mc.monacotelecom.inventory.common.importer.domain.repository.ImportHistoryRepository;
import mc.monacotelecom.inventory.common.importer.dto.ImportErrorDTO;
import mc.monacotelecom.inventory.common.importer.dto.ImportHistoryDTO;
import mc.monacotelecom.inventory.common.importer.exceptions.CommonImportValidationException;
import mc.monacotelecom.inventory.common.importer.mappers.ImportHistoryMapper;
import mc.monacotelecom.inventory.common.importer.process.pipeline.PersistStage;
import mc.monacotelecom.inventory.common.importer.process.pipeline.PipelineFactory;
import mc.monacotelecom.inventory.common.importer.process.strategy.CommonImportStrategyFactory;
import mc.monacotelecom.inventory.common.importer.service.ImporterService;
import mc.monacotelecom.inventory.common.nls.LocalizedMessageBuilder;
import mc.monacotelecom.inventory.example.ExampleApplication;
import mc.monacotelecom.inventory.example.SimCard;
import mc.monacotelecom.inventory.example.SimCardImporter;
import mc.monacotelecom.inventory.example.SimCardRepository;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;

@SpringBootTest(classes = ExampleApplication.class)
class ImporterProcessTest {

    /**
     * The sync parameter makes launchImport return only after the import has finished, so
     * assertions on the history can run right away.
     */
    static final ImportParameters SYNC = new ImportParameters(Map.of("sync", "true"));

    @Autowired
    ImporterService importerService;
    @Autowired
    ImporterProcess importerProcess;
    @Autowired
    ImportHistoryRepository importHistoryRepository;
    @Autowired
    ImportErrorRepository importErrorRepository;
    @Autowired
    SimCardRepository simCardRepository;

    @BeforeEach
    void clean() {
        // Deleting the histories also removes their errors through the cascade on
        // ImportHistory.errors, and the error count in the third test relies on this.
        importHistoryRepository.deleteAll();
        simCardRepository.deleteAll();
    }

    @Test
    void aLaunchIsRefusedWhileTheNewestHistoryIsStarted() {
        // A history saved by hand with STARTED status and no end time stands for an import still
        // running; being the newest by id, it is the one the launch checks.
        ImportHistory running = new ImportHistory();
        running.setFileName("running.txt");
        running.setImportStatus(ImportStatus.STARTED);
        importHistoryRepository.save(running);

        // No file is given, yet the message is the in-progress one, so the running check comes
        // before the missing-file check; the message names the running history's file.
        assertThatThrownBy(() -> importerService.launchImport("SimCard", Optional.empty(), SYNC, "session"))
                .isInstanceOf(CommonImportValidationException.class).hasMessage("An import is in progress, file running.txt");
    }

    @Test
    void theHistoryIsCompletedEvenWhenTheUploadThrows() {
        // With no file, SimCardImporter's strategy fails after its history has already been
        // opened.
        assertThatThrownBy(() -> importerProcess.launchImport("session", Optional.empty(), SYNC, "SimCard", "SimCard"))
                .hasMessage("A file is mandatory for the import with SimCardImporter");

        // The newest history is the one this failed run opened. It must be COMPLETED with an end
        // time, because a history left STARTED would block every later launch, as the first test
        // shows.
        ImportHistory history = importHistoryRepository.findTopByOrderByIdDesc().orElseThrow();
        assertThat(history.getImportStatus()).isEqualTo(ImportStatus.COMPLETED);
        assertThat(history.getEnd()).isNotNull();
    }

    @Test
    void eachErrorLineIsStoredOnceCutTo255AndTheSessionStatusEndsCompletedWithItsCategories() {
        // A 300-character row makes an error text longer than 255; the rows are, in order, bad,
        // good, bad, good.
        String longRow = "x".repeat(300);
        MockMultipartFile file = new MockMultipartFile("file", "sims.txt", "text/plain",
                String.join("\n", longRow, "8933000000000000001", "bad", "8933000000000000002").getBytes());

        ImportHistoryDTO history = importerService.launchImport("SimCard", Optional.of(file), SYNC, "status-session");

        assertThat(history.getErrors()).extracting(ImportErrorDTO::getLine).containsExactly(1, 3);
        // "Invalid ICCID: " has 15 characters, so the kept text is that prefix plus the first 240
        // of the 300 x's.
        assertThat(history.getErrors().get(0).getError()).hasSize(255).isEqualTo(("Invalid ICCID: " + longRow).substring(0, 255));
        // Counting rows in the error table shows that each error was written once, and not a
        // second time through the history cascade.
        assertThat(importErrorRepository.count()).isEqualTo(2);
        // importerProcessStatusCache is static, so statuses outlive each process and each test;
        // the session id is the first key, and a session id of its own keeps this entry apart from
        // the other tests' "session".
        ImporterProcessStatus status = ImporterProcess.importerProcessStatusCache.get("status-session").get("SIM_CARD");
        assertThat(status.isCompleted()).isTrue();
        assertThat(status.getCategories()).containsExactly("SimCard");
    }

    @Test
    void anImporterWithoutTagIsRejected(@Autowired CommonImportStrategyFactory importStrategyFactory, @Autowired ImportHistoryMapper importHistoryMapper,
                                        @Autowired LocalizedMessageBuilder localizedMessageBuilder, @Autowired Clock clock) {
        // Overrides getImportTags to return an empty list, so this importer has no tag at all.
        SimCardImporter untagged = new SimCardImporter() {
            @Override
            public List<ImportTag> getImportTags() {
                return List.of();
            }
        };
        // The resolver holds only the untagged importer, so the lookup for SimCard can find
        // nothing else.
        ImporterResolver importerResolver = new ImporterResolver(localizedMessageBuilder, List.of(untagged));
        // Set by hand because this resolver is built outside Spring; ImporterResolverTest shows
        // that names of classes under this package count as entity names.
        importerResolver.entitiesPackage = "mc.monacotelecom.inventory";
        // The persist stage has no actions, so the run has to be refused before anything would be
        // persisted.
        PipelineFactory<SimCard> pipelineFactory = new PipelineFactory<>(importerResolver, localizedMessageBuilder) {
            @Override
            protected PersistStage<SimCard> resolvePersistStageForType(Class<? extends IEntity> entityType) {
                return new PersistStage<>() {
                };
            }
        };
        // The strategy factory, mapper, message builder and clock come from the context, so only
        // the resolver and the pipeline differ from the application's wiring.
        ImporterProcess process = new ImporterProcess(importStrategyFactory, pipelineFactory, importerResolver, importHistoryRepository,
                importErrorRepository, importHistoryMapper, localizedMessageBuilder, clock);
        MockMultipartFile file = new MockMultipartFile("file", "sims.txt", "text/plain", "8933000000000000001".getBytes());

        assertThatThrownBy(() -> process.launchImport("session", Optional.of(file), SYNC, "SimCard", "sims.txt"))
                .isInstanceOf(CommonImportValidationException.class).hasMessage("The importer has no import tag");
    }
}
