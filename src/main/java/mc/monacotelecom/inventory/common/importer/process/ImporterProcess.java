/*
 * Runs a file import through a persist pipeline, records it as an import history row, and keeps
 * per-line progress in an in-memory status cache. launchImport chooses between a run on the
 * calling thread and a run on a one-thread executor, based on the "sync" parameter. Both paths
 * call startImport first, then uploadFileHandler, and call endLastImport in a finally.
 * uploadFileHandler configures the strategy factory and builds the pipeline. process then seeds or
 * resets the cache entry, and performImportFile adds a line processor that stores each line in the
 * cache and saves ERROR lines as ImportError rows against currentImportHistory.
 */
package mc.monacotelecom.inventory.common.importer.process;

import java.io.IOException;
import java.io.InputStream;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import mc.monacotelecom.importer.ImportLine;
import mc.monacotelecom.importer.ImportParameters;
import mc.monacotelecom.importer.ImportStrategy;
import mc.monacotelecom.importer.Importer;
import mc.monacotelecom.importer.ImporterProcessStatus;
import mc.monacotelecom.importer.generic.ImportTag;
import mc.monacotelecom.importer.pipeline.Pipeline;
import mc.monacotelecom.inventory.common.CommonFunctions;
import mc.monacotelecom.inventory.common.importer.domain.entity.IEntity;
import mc.monacotelecom.inventory.common.importer.domain.entity.ImportError;
import mc.monacotelecom.inventory.common.importer.domain.entity.ImportHistory;
import mc.monacotelecom.inventory.common.importer.domain.repository.ImportErrorRepository;
import mc.monacotelecom.inventory.common.importer.domain.repository.ImportHistoryRepository;
import mc.monacotelecom.inventory.common.importer.dto.ImportHistoryDTO;
import mc.monacotelecom.inventory.common.importer.dto.SearchImportHistoryDTO;
import mc.monacotelecom.inventory.common.importer.exceptions.CommonImportNotFoundException;
import mc.monacotelecom.inventory.common.importer.exceptions.CommonImportValidationException;
import mc.monacotelecom.inventory.common.importer.mappers.ImportHistoryMapper;
import mc.monacotelecom.inventory.common.importer.process.pipeline.ImportStage;
import mc.monacotelecom.inventory.common.importer.process.pipeline.PipelineFactory;
import mc.monacotelecom.inventory.common.importer.process.strategy.CommonImportStrategyFactory;
import mc.monacotelecom.inventory.common.importer.utils.TranslationMessages;
import mc.monacotelecom.inventory.common.nls.LocalizedMessageBuilder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring beans are singletons by default, so callers of one bean share currentImportHistory and
 * the locks taken by the synchronized methods.
 */
@Component
public class ImporterProcess {

    private static final Logger log = LoggerFactory.getLogger(ImporterProcess.class);

    /**
     * Maps a session id to a map from cache id to the latest status. The field is static, so every
     * instance in the JVM shares it. Writes go through update, which locks on this map; retrieve
     * reads it without the lock.
     */
    static Map<String, Map<String, ImporterProcessStatus>> importerProcessStatusCache = new HashMap<>();

    /**
     * uploadFileHandler sets the stream, file name and parameters on this factory before each
     * pipeline is built, so the factory holds the values from the latest call.
     */
    private final CommonImportStrategyFactory importStrategyFactory;

    private final PipelineFactory<? extends IEntity> pipelineFactory;

    /**
     * Used only to find the importers that match a tag when naming a status's categories.
     */
    private final ImporterResolver importerResolver;

    private final ImportHistoryRepository importHistoryRepository;

    /**
     * Receives the errors of ERROR result lines and the failures of background runs.
     */
    private final ImportErrorRepository importErrorRepository;

    private final ImportHistoryMapper importHistoryMapper;

    private final LocalizedMessageBuilder localizedMessageBuilder;

    /**
     * Supplies every timestamp written here: history start and end, and status timestamps.
     */
    private final Clock clock;

    /**
     * Set by startImport, which refuses a new import while it is STARTED. handleImportError
     * attaches errors to whichever history was started most recently.
     */
    private ImportHistory currentImportHistory;

    /**
     * With no file, the import reads an empty stream. The import runs on the calling thread only
     * when "sync" parses as true (for example "TRUE"); the history returned is then already
     * COMPLETED. Any other value, or no value, returns at once while a worker runs the import. An
     * IOException from opening the upload or from a run on the calling thread becomes a
     * CommonImportValidationException with its message.
     */
    public ImportHistoryDTO launchImport(String sessionId, Optional<MultipartFile> multipartFile, ImportParameters importParameters, String entityName, String importName) {
        Optional<String> sync = importParameters.getParameter("sync");

        try {
            InputStream inputStream = multipartFile.isPresent() ? multipartFile.get().getInputStream() : InputStream.nullInputStream();

            ImportHistory history = sync.isPresent() && Boolean.parseBoolean(sync.get()) ?
                    execute(sessionId, inputStream, importParameters, entityName, importName) :
                    executeAsync(sessionId, inputStream, importParameters, entityName, importName);
            return importHistoryMapper.toDto(history);
        } catch (IOException e) {
            throw new CommonImportValidationException(localizedMessageBuilder, e.getMessage());
        }
    }

    /**
     * A failure of the import still reaches the caller, after the finally has completed the
     * history. The value returned is the row re-read by endLastImport, not the instance from
     * startImport.
     */
    private ImportHistory execute(String sessionId, InputStream inputStream, ImportParameters importParameters, String entityName, String importName) throws IOException {
        ImportHistory history = startImport(importName);
        try {
            uploadFileHandler(importName, entityName, inputStream, importName, importParameters, sessionId);
        } finally {
            history = endLastImport(history.getId());
        }
        return history;
    }

    /**
     * The history is created on the caller's thread, so an import already in progress is reported
     * to the caller. The Future is not kept, so a failure in the worker reaches no caller: it is
     * recorded as an error of the history, and the finally still completes the history.
     */
    private ImportHistory executeAsync(String sessionId, InputStream inputStream, ImportParameters importParameters, String entityName, String importName) {
        ImportHistory history = startImport(importName);
        // A fresh executor is created on every call, so background runs do not queue behind one
        // another; only startImport keeps them from overlapping.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            try {
                uploadFileHandler(importName, entityName, inputStream, importName, importParameters, sessionId);
            } catch (IOException | RuntimeException e) {
                ImportError importError = new ImportError();
                importError.setImportHistory(history);
                // Some exceptions have a null message; in that case their toString is stored
                // instead.
                String message = Objects.toString(e.getMessage(), e.toString());
                // The error text is cut to 255 characters; for example, a 300-character message
                // keeps its first 255.
                importError.setError(message.substring(0, Math.min(message.length(), 255)));
                importErrorRepository.save(importError);
            } finally {
                endLastImport(history.getId());
            }
        });
        // Let the worker thread terminate once the submitted import is done
        executor.shutdown();
        // The returned object is also held in currentImportHistory, so the worker's endLastImport
        // can switch its status to COMPLETED after it is returned.
        return history;
    }

    /**
     * The import is refused while the history started here, or the newest row (highest id), is
     * STARTED. The first is checked because other transactions do not see its row until the
     * caller commits; synchronized makes the check and the start one step.
     */
    public synchronized ImportHistory startImport(String fileName) {
        // At most two histories are checked: the in-memory one, which is skipped while it is null
        // before the first import, and the newest row. An empty table adds nothing. The import is
        // refused if either one is STARTED.
        Stream.concat(Stream.ofNullable(currentImportHistory), importHistoryRepository.findTopByOrderByIdDesc().stream()).forEach(oldImportHistory -> {
                    if (ImporterProcessStatus.ImportStatus.STARTED.equals(oldImportHistory.getImportStatus())) {
                        throw new CommonImportValidationException(localizedMessageBuilder, "An import is in progress, file " + oldImportHistory.getFileName());
                    }

                }
        );
        // Replaces the previous object, so from now on handleImportError attaches errors to this
        // history.
        currentImportHistory = new ImportHistory();
        currentImportHistory.setStart(LocalDateTime.now(clock));
        currentImportHistory.setImportStatus(ImporterProcessStatus.ImportStatus.STARTED);
        currentImportHistory.setFileName(fileName);
        // Flushes at once, so the row is written before the caller reads its id.
        importHistoryRepository.saveAndFlush(currentImportHistory);
        return currentImportHistory;
    }

    /**
     * Throws when the id is unknown. The status becomes COMPLETED whatever the outcome of the run,
     * also on the history held by startImport when it is that one.
     */
    public synchronized ImportHistory endLastImport(long id) {

        ImportHistory importHistory = importHistoryRepository.findById(id).orElseThrow(() ->
                new CommonImportValidationException(localizedMessageBuilder, String.format("No import history with id %d has been found", id)));

        importHistory.setEnd(LocalDateTime.now(clock));
        importHistory.setImportStatus(ImporterProcessStatus.ImportStatus.COMPLETED);
        importHistoryRepository.saveAndFlush(importHistory);
        // startImport also checks this in-memory copy, so its status has to leave STARTED as well.
        // Otherwise later imports would be refused even though the row is completed.
        if (currentImportHistory != null && currentImportHistory.getId() == id) {
            currentImportHistory.setImportStatus(ImporterProcessStatus.ImportStatus.COMPLETED);
        }
        return importHistory;
    }

    /**
     * Runs after every line with all the results accumulated so far, so it looks only at the last
     * ERROR line. It skips that line if the history already has an error with the same tab and
     * line, where a null group matches a null tab. Example: an ERROR at group "A" index 3 is saved
     * once; later non-error lines see the same last error and add nothing; an ERROR at index 5 is
     * then saved.
     */
    void handleImportError(ImporterProcessStatus newImporterProcessStatus) {

        List<ImportLine> results = newImporterProcessStatus.getResults().stream().filter(r -> Level.ERROR.equals(r.getSeverity())).collect(Collectors.toList());
        if (!results.isEmpty()) {
            ImportLine last = results.get(results.size() - 1);
            if (currentImportHistory.getErrors().stream().noneMatch(e -> (e.getTab() == null ? last.getGroup() == null : e.getTab().equals(last.getGroup())) && e.getLine().equals(last.getIndexInGroup()))) {
                ImportError importError = new ImportError();
                importError.setImportHistory(currentImportHistory);
                importError.setError(last.getMessage().substring(0, Math.min(last.getMessage().length(), 255)));
                importError.setLine(last.getIndexInGroup());
                importError.setTab(last.getGroup());
                // Also added to the in-memory list, so the duplicate check on the next line sees
                // it without reloading.
                currentImportHistory.getErrors().add(importError);
                importErrorRepository.save(importError);
            }
        }
    }

    /**
     * Neither starts nor ends a history; launchImport's paths wrap it in startImport and
     * endLastImport. The factory is configured before the pipeline is built from it. The cast to
     * Pipeline<T> is unchecked.
     */
    public <T extends IEntity> void uploadFileHandler(String importName, String entity, InputStream inputStream, String fileName, ImportParameters importParameters, String sessionId) throws IOException {

        importStrategyFactory.setInputStream(inputStream);
        importStrategyFactory.setFileName(fileName);
        importStrategyFactory.setImportParameters(importParameters);
        Pipeline<T> pipeline = (Pipeline<T>) pipelineFactory.createPersistPipeline(entity, importStrategyFactory, inputStream, importParameters);
        process(pipeline, importName, sessionId);
    }

    /**
     * Replaces the cache entry for this tag with a fresh status: no results, the current time, and
     * categories taken from the importers matching the tag. What is returned comes from
     * withoutResultNodes, while the full status is what gets stored.
     */
    private ImporterProcessStatus importerProcessRestart(ImportTag tag, String sessionId) {

        List<ImportTag> importTags = new ArrayList<>();
        importTags.add(tag);
        String cacheId = ImporterProcessStatus.getCacheId(importTags);

        ImporterProcessStatus newImporterProcessStatus = ImporterProcessStatus.builder()
                .timestamp(Instant.now(clock).toEpochMilli())
                .categories(getImportedTypes(importTags))
                .importTags(importTags)
                .build();

        update(cacheId, newImporterProcessStatus, sessionId);
        log.info(sessionId + " [GET importerProcessRestart] ");
        log.debug(sessionId + " [GET importerProcessRestart] " + cacheId + "=" + newImporterProcessStatus.toString());

        return newImporterProcessStatus.withoutResultNodes();
    }

    /**
     * Each matching importer is named by its class simple name with every "Importer" removed. If
     * that leaves nothing, the node type's simple name is used instead. The TreeSet sorts the
     * names and merges duplicates.
     */
    private SortedSet<String> getImportedTypes(List<? extends ImportTag> importTags) {
        Set<Importer<?, ? extends ImportLine>> familyImporters = importerResolver.getNamedImporters().stream().filter(importer -> importer.isMatching(importTags)).collect(Collectors.toSet());
        SortedSet<String> importedTypes = new TreeSet<>();
        for (Importer<?, ? extends ImportLine> importer : familyImporters) {
            String typeFromImporter = importer.getClass().getSimpleName().replace("Importer", "");
            String importedType = typeFromImporter.isEmpty() ?
                    importer.getNodeType().getSimpleName() :
                    typeFromImporter;
            // Cuts the name at "$$"; for example, class SimCardImporter$$Sub becomes SimCard$$Sub
            // and then SimCard. A name that starts with "$$" is kept whole, because the index must
            // be above 0.
            if (importedType.indexOf("$$") > 0)
                importedType = importedType.substring(0, importedType.indexOf("$$"));
            importedTypes.add(importedType);
        }
        return importedTypes;
    }

    /**
     * Returns null when either the session or the cache id is unknown.
     */
    private ImporterProcessStatus retrieve(String cacheId, String sessionId) {
        return importerProcessStatusCache.getOrDefault(sessionId, Collections.emptyMap()).getOrDefault(cacheId, null);
    }

    private void update(String cacheId, ImporterProcessStatus newImporterProcessStatus, String sessionId) {
        synchronized (importerProcessStatusCache) {
            // Ensure that the nested map is not null before calling put
            Map<String, ImporterProcessStatus> sessionCache = Optional.ofNullable(importerProcessStatusCache.get(sessionId))
                    .orElseGet(HashMap::new);
            sessionCache.put(cacheId, newImporterProcessStatus);

            // Put back every time, so a newly created session map is stored; existing entries are
            // only replaced.
            importerProcessStatusCache.put(sessionId, sessionCache);
        }
    }

    /**
     * The get() expects the pipeline to contain an ImportStage. A run starts from a fresh status
     * when nothing is cached for this session and tags, or when the cached run completed or was
     * aborted. Otherwise the earlier results carry over, and linesSent records how many there
     * were. Example: an unfinished cached status with 4 results starts this run with linesSent 4.
     */
    private <T extends IEntity> ImporterProcessStatus process(Pipeline<T> pipeline, String fileName, String sessionId) {
        ImportStage<T> importStage = pipeline.getStageByType(ImportStage.class).get();
        ImportStrategy<T, ? extends ImportLine> strategy = importStage.getStrategy();
        Importer<T, ? extends ImportLine> importer = importStage.getImporter();

        String cacheId = ImporterProcessStatus.getCacheId(importer.getImportTags());

        ImporterProcessStatus oldImporterProcessStatus = retrieve(cacheId, sessionId);

        if (oldImporterProcessStatus == null || oldImporterProcessStatus.isCompleted() || oldImporterProcessStatus.isAborted()) {
            // Only the importer's first tag is used to reset the status; an importer with no tags
            // is rejected with IMPORT_NO_TAG.
            ImportTag tag = importer.getImportTags().stream().findFirst().orElseThrow(() -> new CommonImportValidationException(localizedMessageBuilder, TranslationMessages.IMPORT_NO_TAG));
            oldImporterProcessStatus = importerProcessRestart(tag, sessionId);
        }

        // Marked started and neither completed nor aborted, so the entry reads as running until
        // the line processor marks the last line.
        ImporterProcessStatus newImporterProcessStatus = ImporterProcessStatus.builder()
                .categories(oldImporterProcessStatus.getCategories())
                .completed(false)
                .timestamp(Instant.now(clock).toEpochMilli())
                .importTags(oldImporterProcessStatus.getImportTags())
                .results(oldImporterProcessStatus.getResults())
                .selected(oldImporterProcessStatus.getSelected())
                .filename(fileName)
                .linesSent(oldImporterProcessStatus.getResults().size())
                .started(true)
                .aborted(false)
                .build();

        update(cacheId, newImporterProcessStatus, sessionId);
        log.info(sessionId + " [POST uploadFileHandler] ");
        log.debug(sessionId + " [POST uploadFileHandler] " + cacheId + "=" + newImporterProcessStatus.toString());
        performImportFile(pipeline, strategy, importer, cacheId, sessionId);

        // Read again, because each processed line replaced the cached entry.
        return retrieve(cacheId, sessionId).withoutResultNodes();
    }

    <T extends IEntity> void performImportFile(Pipeline<T> pipeline, ImportStrategy<T, ? extends ImportLine> strategy, Importer<T, ? extends ImportLine> importer, String cacheId, String sessionId) {

        // Put at the head of the strategy's line processor list. Every status it builds replaces
        // the entry under this cacheId and session.
        strategy.getLineProcessors().add(0, line -> {
            ImporterProcessStatus oldImporterProcessStatus = retrieve(cacheId, sessionId);
            // If the cached status is flagged aborted, the strategy is told to abort; the current
            // line is still recorded below.
            if (oldImporterProcessStatus.isAborted()) {
                strategy.abort();
            }
            // Copied so the previous status's list stays unchanged; each line produces a new
            // status with one more result, so 4 cached results plus this line stores 5.
            List<ImportLine> results = new ArrayList<>(oldImporterProcessStatus.getResults());
            results.add(line);

            // When hasNext is false this is the final line, so the status becomes completed and is
            // no longer started.
            boolean lastLine = !strategy.hasNext();

            ImporterProcessStatus newImporterProcessStatus = ImporterProcessStatus.builder()
                    .categories(oldImporterProcessStatus.getCategories())
                    .completed(lastLine)
                    .importTags(importer.getImportTags())
                    .results(results)
                    .selected(oldImporterProcessStatus.getSelected())
                    .started(!lastLine)
                    .aborted(oldImporterProcessStatus.isAborted())
                    .filename(oldImporterProcessStatus.getFilename())
                    .linesSent(oldImporterProcessStatus.getLinesSent())
                    .build();

            update(cacheId, newImporterProcessStatus, sessionId);
            // Runs after the cache is updated and saves at most one error for each line.
            handleImportError(newImporterProcessStatus);
        });
        pipeline.run();
    }

    /**
     * Blank or null criteria are left out. With none set the specification stays null, and Spring
     * Data's findAll then applies no filter.
     */
    public Page<ImportHistoryDTO> search(SearchImportHistoryDTO searchImportHistoryDTO, Pageable pageable) {

        Specification<ImportHistory> specification = prepareSpecification(searchImportHistoryDTO);
        Page<ImportHistory> importHistories = importHistoryRepository.findAll(specification, pageable);

        return importHistories.map(importHistoryMapper::toDto);
    }

    private Specification<ImportHistory> prepareSpecification(SearchImportHistoryDTO searchImportHistoryDTO) {
        Specification<ImportHistory> specification = null;
        // The file name starts the chain through Specification.where. Each later criterion is
        // handed to CommonFunctions.addSpecification with the chain so far, which is still null
        // when the earlier fields were blank.
        specification = StringUtils.isNotBlank(searchImportHistoryDTO.getFileName()) ? Specification.where(ImportHistorySpecifications.likeFileName(searchImportHistoryDTO.getFileName())) : specification;
        specification = StringUtils.isNotBlank(searchImportHistoryDTO.getStartDate()) ? CommonFunctions.addSpecification(specification, ImportHistorySpecifications.likeStartTime(searchImportHistoryDTO.getStartDate())) : specification;
        specification = StringUtils.isNotBlank(searchImportHistoryDTO.getEndDate()) ? CommonFunctions.addSpecification(specification, ImportHistorySpecifications.likeEndTime(searchImportHistoryDTO.getEndDate())) : specification;
        specification = Objects.nonNull(searchImportHistoryDTO.getStatus()) ? CommonFunctions.addSpecification(specification, ImportHistorySpecifications.hasStatus(searchImportHistoryDTO.getStatus())) : specification;
        return specification;
    }

    /**
     * An unknown id raises CommonImportNotFoundException carrying the id, unlike endLastImport,
     * which raises a validation exception.
     */
    public ImportHistoryDTO getById(Long id) {
        return importHistoryMapper.toDto(importHistoryRepository.findById(id).orElseThrow(() -> new CommonImportNotFoundException(localizedMessageBuilder, TranslationMessages.IMPORT_HISTORY_NOT_FOUND, id)));
    }

    /**
     * Deletes the row with the highest id whatever its status. currentImportHistory is left as it
     * is, so startImport still checks it.
     */
    public void deleteLast() {
        importHistoryRepository.deleteTopByOrderByIdDesc();
    }

    /**
     * currentImportHistory starts out null, so the first startImport checks only the newest row.
     */
    public ImporterProcess(CommonImportStrategyFactory importStrategyFactory, PipelineFactory<? extends IEntity> pipelineFactory, ImporterResolver importerResolver, ImportHistoryRepository importHistoryRepository, ImportErrorRepository importErrorRepository, ImportHistoryMapper importHistoryMapper, LocalizedMessageBuilder localizedMessageBuilder, Clock clock) {
        this.importStrategyFactory = importStrategyFactory;
        this.pipelineFactory = pipelineFactory;
        this.importerResolver = importerResolver;
        this.importHistoryRepository = importHistoryRepository;
        this.importErrorRepository = importErrorRepository;
        this.importHistoryMapper = importHistoryMapper;
        this.localizedMessageBuilder = localizedMessageBuilder;
        this.clock = clock;
    }


}
