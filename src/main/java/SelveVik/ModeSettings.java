/*
 * Holds a mode with an index and a length. Mode 1 sets the length to 3, and any other mode keeps
 * 1.
 */
package SelveVik;

class ModeSettings
{
    public int mode = 0;
    public int index = 0;
    public int length = 1;

    public ModeSettings(int mode)
    {
        this.mode = mode;

        if (this.mode == 1)
        {
            this.length = 3;
        }
    }
}
