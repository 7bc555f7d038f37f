/*
 * REST endpoints under /imports that forward to ImporterService. They launch an import for an
 * entity with an optional file, search histories page by page, fetch one history by id, and delete
 * the newest one.
 */
package mc.monacotelecom.inventory.example;

import java.util.Map;
import java.util.Optional;

import jakarta.servlet.http.HttpSession;
import lombok.RequiredArgsConstructor;
import mc.monacotelecom.importer.ImportParameters;
import mc.monacotelecom.inventory.common.importer.dto.ImportHistoryDTO;
import mc.monacotelecom.inventory.common.importer.dto.SearchImportHistoryDTO;
import mc.monacotelecom.inventory.common.importer.service.ImporterService;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/imports")
@RequiredArgsConstructor
public class ImportController {

    private final ImporterService importerService;

    @PostMapping("/{entity}")
    public ImportHistoryDTO launchImport(@PathVariable String entity, @RequestParam Optional<MultipartFile> file,
                                         @RequestParam Map<String, String> parameters, HttpSession session) {
        // The HTTP session id keys the per-session import status, which ImporterProcessTest reads
        // back from the status cache.
        return importerService.launchImport(entity, file, new ImportParameters(parameters), session.getId());
    }

    @GetMapping
    public Page<ImportHistoryDTO> search(SearchImportHistoryDTO searchImportHistoryDTO, Pageable pageable) {
        return importerService.search(searchImportHistoryDTO, pageable);
    }

    @GetMapping("/{id}")
    public ImportHistoryDTO getById(@PathVariable Long id) {
        return importerService.getById(id);
    }

    @DeleteMapping("/last")
    public void deleteLast() {
        importerService.deleteLast();
    }
}
