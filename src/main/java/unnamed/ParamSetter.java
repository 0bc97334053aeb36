/*
 * Copies one stored value into a field of the target DownloadDescriptor, picking the field by the
 * attribute's hash. setValue stores the value, assignAttribute writes it, and reset clears it, so
 * target must be set and setValue called before assignAttribute.
 */
package unnamed;

import multime.MultiME;

public final class ParamSetter
    extends ElementHandler
{

    static
    {
        MultiME.classLoaded("aw");
    }

    /**
     * Set by the caller before assignAttribute reaches a case that writes to it.
     */
    public DownloadDescriptor target = null;
    private String value;

    public ParamSetter(HandlerContext context, Network network)
    {
        super(context, network, null, null);
        value = null;
    }

    public final void onAttribute(String name, int hash)
    {
        // empty
    }

    // Attribute names are matched by their String hash codes.
    public final void assignAttribute(String name, int hash)
    {
        // An empty or missing value writes nothing, so the field keeps its earlier content.
        if (Util.isEmpty(this.value))
        {
            return;
        }
        switch (hash)
        {
        // Several known hashes are accepted but ignored, like unknown ones.
        case -1724546052:
            break;
        case -1817837480:
            break;
        case -1489574451:
            target.objectUri = this.value;
            break;
        case -820075192:
            target.vendor = this.value;
            break;
        case -431819192:
            target.installNotifyUri = this.value;
            break;
        case 3373707:
            target.name = this.value;
            break;
        case 3575610:
            target.type = this.value;
            break;
        case 3530753:
            // Only the size field is parsed, through Util.parseInt; the others take the string as
            // is.
            target.size = Util.parseInt(this.value);
            break;
        case 1945434625:
            break;
        case 103772132:
            break;
        default:
            break;
        }
    }

    public final void setValue(String value)
    {
        this.value = value;
    }

    public final void reset()
    {
        super.reset();
        // Clears the stored value after the base reset, so a later assignAttribute writes nothing
        // until setValue is called again.
        value = null;
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("aw");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
