/*
 * Spring Data JPA repository for ImportError rows keyed by Long, with CRUD, paging and
 * Specification-based filtered queries.
 */
package mc.monacotelecom.inventory.common.importer.domain.repository;

import mc.monacotelecom.inventory.common.importer.domain.entity.ImportError;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ImportErrorRepository extends JpaRepository<ImportError, Long>, JpaSpecificationExecutor<ImportError> {
}
