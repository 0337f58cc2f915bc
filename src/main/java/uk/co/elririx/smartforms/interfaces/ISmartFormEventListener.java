/*
 * Callback interface that is told about a form once it has loaded.
 */
package uk.co.elririx.smartforms.interfaces;

import uk.co.elririx.smartforms.model.SmartForm;

public interface ISmartFormEventListener {

    void OnSmartFormLoaded(SmartForm smartForm);

}
