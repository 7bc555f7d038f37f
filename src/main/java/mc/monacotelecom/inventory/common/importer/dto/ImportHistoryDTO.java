/*
 * Data-transfer view of an import run that the service returns, carrying its status, file name,
 * start and end times, and its errors as ImportErrorDTO.
 */
package mc.monacotelecom.inventory.common.importer.dto;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;
import mc.monacotelecom.importer.ImporterProcessStatus;

@Data
public class ImportHistoryDTO {

    private Long id;
    private ImporterProcessStatus.ImportStatus importStatus;
    private String fileName;
    private LocalDateTime start;
    private LocalDateTime end;
    private List<ImportErrorDTO> errors;
}
