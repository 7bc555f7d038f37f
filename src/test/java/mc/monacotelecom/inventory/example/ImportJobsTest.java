/*
 * Runs the jobs of ImporterService against the example application's database and
 * SimCardRepository: synchronous and asynchronous launch, search, fetch by id, and delete. Each
 * test starts from empty history and SIM card tables. ICCID_1 and ICCID_2 are rows the importer
 * accepts, and "bad" is a row it rejects.
 */
package mc.monacotelecom.inventory.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.util.Map;
import java.util.Optional;

import mc.monacotelecom.importer.ImportParameters;
import mc.monacotelecom.importer.ImporterProcessStatus.ImportStatus;
import mc.monacotelecom.inventory.common.importer.domain.repository.ImportHistoryRepository;
import mc.monacotelecom.inventory.common.importer.dto.ImportErrorDTO;
import mc.monacotelecom.inventory.common.importer.dto.ImportHistoryDTO;
import mc.monacotelecom.inventory.common.importer.dto.SearchImportHistoryDTO;
import mc.monacotelecom.inventory.common.importer.service.ImporterService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.mock.web.MockMultipartFile;

/**
 * One test a job of ImporterService, through the example application's wiring.
 */
@SpringBootTest
class ImportJobsTest {

    static final String ICCID_1 = "8933000000000000001";
    static final String ICCID_2 = "8933000000000000002";

    @Autowired
    ImporterService importerService;

    @Autowired
    ImportHistoryRepository importHistoryRepository;

    @Autowired
    SimCardRepository simCardRepository;

    @BeforeEach
    void clean() {
        importHistoryRepository.deleteAll();
        simCardRepository.deleteAll();
    }

    static MockMultipartFile file(String fileName, String... rows) {
        return new MockMultipartFile("file", fileName, "text/plain", String.join("\n", rows).getBytes());
    }

    ImportHistoryDTO importSync(String fileName, String... rows) {
        // The sync parameter makes the call return the finished history, so every helper call
        // leaves a COMPLETED history behind.
        return importerService.launchImport("SimCard", Optional.of(file(fileName, rows)), new ImportParameters(Map.of("sync", "true")), "session");
    }

    @Test
    void launchSynchronouslySavesTheRowsAndRecordsEachBadRow() {
        ImportHistoryDTO history = importSync("sims.txt", ICCID_1, "bad", ICCID_2);

        assertThat(history.getImportStatus()).isEqualTo(ImportStatus.COMPLETED);
        assertThat(history.getFileName()).isEqualTo("sims.txt");
        assertThat(history.getStart()).isNotNull();
        assertThat(history.getEnd()).isNotNull();
        // Here the group of an error carries the file name.
        assertThat(history.getErrors()).extracting(ImportErrorDTO::getLine, ImportErrorDTO::getGroup, ImportErrorDTO::getError)
                .containsExactly(tuple(2, "sims.txt", "Invalid ICCID: bad"));
        // The bad row does not stop the import: both valid cards are saved.
        assertThat(simCardRepository.findAll()).extracting(SimCard::getIccid).containsExactlyInAnyOrder(ICCID_1, ICCID_2);
    }

    @Test
    void launchAsynchronouslyAnswersStartedThenCompletes() throws InterruptedException {
        // With no sync parameter, the call returns while the import may still be running.
        ImportHistoryDTO history = importerService.launchImport("SimCard", Optional.of(file("async.txt", ICCID_1, ICCID_2)), new ImportParameters(Map.of()), "session");

        assertThat(history.getImportStatus()).isEqualTo(ImportStatus.STARTED);
        // Polls up to 100 times with 100 ms pauses, so it waits about 10 seconds at most before
        // asserting.
        for (int i = 0; i < 100 && importerService.getById(history.getId()).getImportStatus() != ImportStatus.COMPLETED; i++) {
            Thread.sleep(100);
        }
        assertThat(importerService.getById(history.getId()).getImportStatus()).isEqualTo(ImportStatus.COMPLETED);
        assertThat(simCardRepository.count()).isEqualTo(2);
    }

    @Test
    void searchFiltersByEachCriterionAndTheirCombination() {
        Long first = importSync("first-sims.txt", ICCID_1).getId();
        importSync("second-sims.txt", ICCID_2);
        // The first history is read back so that its stored start and end times can be used as
        // criteria.
        ImportHistoryDTO stored = importerService.getById(first);

        assertThat(search(new SearchImportHistoryDTO()).getTotalElements()).isEqualTo(2);
        // A page size of 1 returns one of the two histories.
        assertThat(importerService.search(new SearchImportHistoryDTO(), PageRequest.of(0, 1)).getContent()).hasSize(1);
        SearchImportHistoryDTO byName = new SearchImportHistoryDTO();
        // "first" matches only first-sims.txt, which shows that the name filter matches part of a
        // name.
        byName.setFileName("first");
        assertThat(search(byName)).extracting(ImportHistoryDTO::getId).containsExactly(first);
        SearchImportHistoryDTO byTimes = new SearchImportHistoryDTO();
        // The bounds are the first history's own start and end times; only that history matches,
        // since the second import ran after it.
        byTimes.setStartDate(stored.getStart().toString());
        byTimes.setEndDate(stored.getEnd().toString());
        assertThat(search(byTimes)).extracting(ImportHistoryDTO::getId).containsExactly(first);
        SearchImportHistoryDTO byNameAndStatus = new SearchImportHistoryDTO();
        // "sims" matches both file names, so the result depends on the status alone.
        byNameAndStatus.setFileName("sims");
        byNameAndStatus.setStatus(ImportStatus.STARTED);
        assertThat(search(byNameAndStatus)).isEmpty();
        byNameAndStatus.setStatus(ImportStatus.COMPLETED);
        assertThat(search(byNameAndStatus)).hasSize(2);
    }

    Page<ImportHistoryDTO> search(SearchImportHistoryDTO criteria) {
        return importerService.search(criteria, PageRequest.of(0, 10));
    }

    @Test
    void getByIdGivesTheHistoryWithItsErrors() {
        // A file with one bad row still yields a stored history, with that row's error.
        Long id = importSync("sims.txt", "bad").getId();

        ImportHistoryDTO history = importerService.getById(id);

        assertThat(history.getFileName()).isEqualTo("sims.txt");
        assertThat(history.getErrors()).extracting(ImportErrorDTO::getGroup, ImportErrorDTO::getError)
                .containsExactly(tuple("sims.txt", "Invalid ICCID: bad"));
    }

    @Test
    void deleteLastRemovesOnlyTheNewestHistory() {
        Long first = importSync("first.txt", ICCID_1).getId();
        // The second history has the higher id, so it is the one deleteLast removes.
        importSync("second.txt", "bad");

        importerService.deleteLast();

        assertThat(importHistoryRepository.findAll()).extracting(h -> h.getId()).containsExactly(first);
    }
}
