/*
 * Combines retention-container storage and photo storage into a single repository type.
 */
package uk.co.elririx.smartforms.interfaces;

public interface ISmartFormRepository
        extends
            ISmartFormRetentionContainerRepository,
            ISmartFormPhotoRepository {

}
