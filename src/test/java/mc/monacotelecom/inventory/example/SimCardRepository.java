/*
 * Spring Data JPA repository for SimCard entities, keyed by their Long id.
 */
package mc.monacotelecom.inventory.example;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SimCardRepository extends JpaRepository<SimCard, Long> {
}
