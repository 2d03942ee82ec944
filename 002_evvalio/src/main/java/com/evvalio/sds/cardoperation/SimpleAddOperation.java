/*
 * Concrete AddOperation whose second constructor builds one from any AddOperation by taking over
 * its id, AID, applet image, perso command group and platform-specific data.
 */
package com.evvalio.sds.cardoperation;

public class SimpleAddOperation extends AddOperation {

    static final long serialVersionUID = 1935481538592429601L;

    public SimpleAddOperation() {
        super();
    }

    /**
     * <p>Construct a {@link com.evvalio.sds.cardoperation.SimpleAddOperation} instance from the passed in {@link com.evvalio.sds.cardoperation.AddOperation}.
     */
    public SimpleAddOperation(AddOperation add) {
        super();

        m_id = add.getId();
        m_aid = add.getAID();
        // The values go into the inherited holders through setValue rather than replacing the
        // holder objects themselves.
        m_buildableImage.setValue(add.getAppletImage());
        m_persoCommandGroup.setValue(add.getPersoCommandGroup());
        setPlatformSpecificData(add.getPlatformSpecificData());
    }
}
