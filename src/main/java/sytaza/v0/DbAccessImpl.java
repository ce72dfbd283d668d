/*
 * Writes declaration data to the database through functions of d213_loader: connectDB prepares one
 * callable statement per function, insertD213 and insertDateTeren bind a checker's raw attribute
 * strings, and endDeclaratie passes an int status to end the declaration. The other methods use
 * the statements prepared by connectDB, so it has to run first. Every method turns exceptions into
 * a message string instead of throwing.
 */
package sytaza.v0;

import dec.DECDbAccessRoot;
import dec.LogTrace;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;

public class DbAccessImpl extends DECDbAccessRoot {
    private CallableStatement cstmtD213;
    private CallableStatement cstmtDateTeren;
    private CallableStatement cstmtEndDeclaratie;

    @Override
    public String connectDB (Connection connection) {
        String ret = null;
        try {
            ret = super.connectDB( connection );
            cstmtEndDeclaratie = _connection.prepareCall("{? = call d213_loader.end_declaratie(?, ?)}");

            cstmtD213 = _connection.prepareCall("{? = call d213_loader.insert_D213(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
            cstmtDateTeren = _connection.prepareCall("{? = call d213_loader.insert_dateTeren(?, ?, ?, ?, ?)}");

            return ret;
        } catch ( Throwable ex ) {
            return ex.toString();
        }
    }

    /**
     * The function result goes to parameter 1 and a second output integer to parameter 2. A type
     * above 1, including the 4 set on any exception, is logged at level 2, and the message is
     * returned either way.
     */
    public String endDeclaratie ( int err ) {
        String message = null;
        int typeErr = 0;

        try{
            cstmtEndDeclaratie.registerOutParameter(1, Types.VARCHAR);
            cstmtEndDeclaratie.registerOutParameter(2, Types.INTEGER);
            cstmtEndDeclaratie.setInt(3, err);
            cstmtEndDeclaratie.execute();
            // Reading the outputs is wrapped separately so that a failure there is reported the
            // same way as a failed execute.
            try {
                message = cstmtEndDeclaratie.getString(1);
                typeErr = cstmtEndDeclaratie.getInt(2);
            }
            catch( Throwable ex ){
                typeErr = 4;
                message = ex.toString();
            }

        } catch (  Throwable ex ) {
            typeErr = 4;
            message = ex.toString();
        }
        if ( typeErr > 1 )
            LogTrace.log("eroare endDeclaratie: " + message, 2);

        return message;
    }

    public String insertD213 (D213 obj) {
        String type = "D213";
        try{
            // As in endDeclaratie, parameters 1 and 2 are registered as outputs, so inputs start
            // at 3.
            cstmtD213.registerOutParameter(1, Types.VARCHAR);
            cstmtD213.registerOutParameter(2, Types.INTEGER);

            // The raw attribute strings are bound, not the converted _f values, in call order, so
            // these 23 inputs must match insert_D213's parameter list.
            cstmtD213.setString(3, obj._d_rec);
            cstmtD213.setString(4, obj._index_init);
            cstmtD213.setString(5, obj._cifContribuabil);
            cstmtD213.setString(6, obj._an);
            cstmtD213.setString(7, obj._luna);

            cstmtD213.setString(8, obj._numeContribuabil);
            cstmtD213.setString(9, obj._adresaContribuabil);
            cstmtD213.setString(10, obj._totalPlata_A);
            cstmtD213.setString(11, obj._taraRezidenta);
            cstmtD213.setString(12, obj._actInstrainare);
            cstmtD213.setString(13, obj._dataAct);
            cstmtD213.setString(14, obj._bazaImpozit);
            cstmtD213.setString(15, obj._telC);
            cstmtD213.setString(16, obj._faxC);
            cstmtD213.setString(17, obj._emailC);
            cstmtD213.setString(18, obj._denR);
            cstmtD213.setString(19, obj._cifR);
            cstmtD213.setString(20, obj._adresaR);
            cstmtD213.setString(21, obj._telR);
            cstmtD213.setString(22, obj._faxR);
            cstmtD213.setString(23, obj._emailR);
            cstmtD213.setString(24, obj._numeD);
            cstmtD213.setString(25, obj._functieD);

            cstmtD213.execute();
            return establishResults(cstmtD213, type);
        } catch (  Throwable ex ) {
            // On any exception, the text goes to establishResults with type 4 and the tag name.
            return establishResults(ex.toString(), 4, type );
        }
    }

    public String insertDateTeren (DateTeren obj) {
        String type = "dateTeren";
        try{
            cstmtDateTeren.registerOutParameter(1, Types.VARCHAR);
            cstmtDateTeren.registerOutParameter(2, Types.INTEGER);

            // The four DateTeren strings go into inputs 3 to 6 in a fixed order.
            cstmtDateTeren.setString(3, obj._judet);
            cstmtDateTeren.setString(4, obj._uat);
            cstmtDateTeren.setString(5, obj._cifUat);
            cstmtDateTeren.setString(6, obj._valoare);

            cstmtDateTeren.execute();
            return establishResults(cstmtDateTeren, type);
        } catch (  Throwable ex ) {
            return establishResults(ex.toString(), 4, type );
        }
    }
}
