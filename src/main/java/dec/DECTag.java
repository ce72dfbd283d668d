package dec;

/**
 * One tag of a declaration: its name, the id the validator's switch uses, and how often it may occur.
 */
public class DECTag {
    final String _name;
    final int _id;
    final int _minOccurs;
    final int _maxOccurs;   // -1: fara limita
    final boolean _root;

    public DECTag(String name, int id, int minOccurs, int maxOccurs, boolean root) {
        _name = name;
        _id = id;
        _minOccurs = minOccurs;
        _maxOccurs = maxOccurs;
        _root = root;
    }
}
