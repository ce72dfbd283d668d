/*
 * Holds the lookup lists and pair index that the tag checkers read.
 */
package sytaza;

public abstract class Parameters {
    public static final String DECLARATION_name = "d213";
    public String[] _nomenTari;
    public Long[] _listaCodJud;
    public int _indexOfPair;    // index pereche nomenclatoare
}
