package SelveVik;

/**
 * Option set with fixed defaults.
 */
class ExportableCertificationSubpacket extends ScpOptionBase {

    public ExportableCertificationSubpacket() {
        // Sets fixed defaults for the typed value flag and an indent of 3.
        setTypedValueFlag(4, 5, false);

        // indent by 3
        this.indent = 3;
    }
}
