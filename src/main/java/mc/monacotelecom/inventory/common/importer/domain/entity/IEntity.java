/*
 * Contract for imported entities: a generic instance plus a string database id.
 */
package mc.monacotelecom.inventory.common.importer.domain.entity;

public interface IEntity {

    <T> T getInstance();

    String getDatabaseId();
}
