/*
 * Static factories for JPA Specifications that filter ImportHistory queries by file name, start or
 * end time, and status. They can be combined with Specification's and/or and passed to
 * ImportHistoryRepository's findAll.
 */
package mc.monacotelecom.inventory.common.importer.process;

import java.time.LocalDateTime;

import mc.monacotelecom.importer.ImporterProcessStatus;
import mc.monacotelecom.inventory.common.importer.domain.entity.ImportHistory;

import org.springframework.data.jpa.domain.Specification;

public final class ImportHistorySpecifications {

    private ImportHistorySpecifications() {
    }

    public static Specification<ImportHistory> likeFileName(final String fileName) {
        // Wraps the input in % wildcards, so any % or _ the caller supplies also acts as a
        // wildcard.
        return (root, query, cb) -> cb.like(root.get("fileName"), "%" + fileName + "%");
    }

    public static Specification<ImportHistory> likeEndTime(String endTime) {
        // Despite the name, this is an exact match. The ISO text is parsed only when the query
        // runs, so malformed input throws DateTimeParseException at that point.
        return (root, query, cb) -> cb.equal(root.get("end"), LocalDateTime.parse(endTime));
    }

    public static Specification<ImportHistory> likeStartTime(String startTime) {
        return (root, query, cb) -> cb.equal(root.get("start"), LocalDateTime.parse(startTime));
    }

    public static Specification<ImportHistory> hasStatus(ImporterProcessStatus.ImportStatus status) {
        return (root, query, cb) -> cb.equal(root.get("importStatus"), status);
    }
}
