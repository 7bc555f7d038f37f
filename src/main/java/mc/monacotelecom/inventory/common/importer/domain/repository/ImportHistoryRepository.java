/*
 * Spring Data JPA repository for ImportHistory rows, adding lookup and removal of the row with the
 * highest id.
 */
package mc.monacotelecom.inventory.common.importer.domain.repository;

import java.util.Optional;

import mc.monacotelecom.inventory.common.importer.domain.entity.ImportHistory;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ImportHistoryRepository extends JpaRepository<ImportHistory, Long>, JpaSpecificationExecutor<ImportHistory> {

    Optional<ImportHistory> findTopByOrderByIdDesc();

    /**
     * Does nothing on an empty table; otherwise deletes the single highest-id row that the derived
     * query finds.
     */
    default void deleteTopByOrderByIdDesc() {
        findTopByOrderByIdDesc().ifPresent(this::delete);
    }
}
