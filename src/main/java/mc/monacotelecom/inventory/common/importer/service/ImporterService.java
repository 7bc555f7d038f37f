/*
 * Delegates each import request to ImporterProcess inside a Spring transaction. It adds only the
 * isolation or read-only settings and, when launching, the name that labels the import.
 */
package mc.monacotelecom.inventory.common.importer.service;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import mc.monacotelecom.importer.ImportParameters;
import mc.monacotelecom.inventory.common.importer.dto.ImportHistoryDTO;
import mc.monacotelecom.inventory.common.importer.dto.SearchImportHistoryDTO;
import mc.monacotelecom.inventory.common.importer.process.ImporterProcess;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
@RequiredArgsConstructor
public class ImporterService {

    private final ImporterProcess importerProcess;

    /**
     * Repeatable-read isolation keeps rows read during the launch stable until the transaction
     * ends.
     */
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    public ImportHistoryDTO launchImport(String entity, Optional<MultipartFile> file, ImportParameters importParameters, String sessionId) {
        // With an upload, its original filename becomes the import name; otherwise the entity
        // string is used, so entity "sim" with no file yields the name "sim".
        String importName = file.isPresent() ? file.get().getOriginalFilename() : entity;
        return importerProcess.launchImport(sessionId, file, importParameters, entity, importName);
    }

    /**
     * Lookups run read-only, since they only query import history.
     */
    @Transactional(readOnly = true)
    public Page<ImportHistoryDTO> search(SearchImportHistoryDTO searchImportHistoryDTO, Pageable pageable) {
        return importerProcess.search(searchImportHistoryDTO, pageable);
    }

    @Transactional(readOnly = true)
    public ImportHistoryDTO getById(Long id) {
        return importerProcess.getById(id);
    }

    /**
     * Uses a default read-write transaction because it removes data.
     */
    @Transactional
    public void deleteLast() {
        importerProcess.deleteLast();
    }


}
