/*
 * Criteria for searching import histories; in the tests, unset fields leave the results unfiltered
 * and fileName matches part of a name.
 */
package mc.monacotelecom.inventory.common.importer.dto;

import lombok.Data;
import mc.monacotelecom.importer.ImporterProcessStatus;

/**
 * Search criteria; startDate and endDate are ISO-8601 local date-time text.
 */
@Data
public class SearchImportHistoryDTO {

    private String fileName;
    private String startDate;
    private String endDate;
    private ImporterProcessStatus.ImportStatus status;
}
