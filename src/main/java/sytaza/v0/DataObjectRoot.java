/*
 * Base for the tag checkers: it holds the validator, the parameters and the parent, plus one
 * stored attribute list per tag slot, which startValidation hands to the validator and
 * endValidation replaces.
 */
package sytaza.v0;

import sytaza.Parameters;

public abstract class DataObjectRoot {
    ValidatorImpl _validator;
    Parameters _params;
    DataObjectRoot _parent;
    Object[] _attribFullList;

    public DataObjectRoot(ValidatorImpl validator, DataObjectRoot parent, int count) {
        _validator = validator;
        _parent = parent;
        // Must follow the _validator assignment, since setParams reads it.
        setParams();

        // A count of 0 still gets one slot, so slot 0 is always indexable.
        if ( count == 0 )
            count = 1;
        _attribFullList = new Object[count];
        for ( int i = 0; i < count; i++ ) {
            _attribFullList[i] = null;
       }
    }

    public DataObjectRoot(ValidatorImpl validator, DataObjectRoot parent) {
        this( validator, parent, 1 );
    }

    protected void startValidation( int idTag ) {
        _validator.initializeAtribList( _attribFullList[idTag] );
    }

    protected void endValidation( int idTag ) {
        Object fullList = _validator.finalizeAttribCheck();
        if ( fullList != null )
            _attribFullList[idTag] = fullList;
    }

    public void setParent (  DataObjectRoot parent ) {
        _parent = parent;
    }

    public void setParams () {
        _params = (Parameters) _validator.getParams( );
        _params._indexOfPair = _validator._info._indexOfPair;
    }
}
