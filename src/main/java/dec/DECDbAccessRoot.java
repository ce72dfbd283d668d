package dec;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Root of a declaration's database writer: keeps the connection and reads the answers of the loader's
 * calls (out parameter 1 the message, 2 the code).
 */
public abstract class DECDbAccessRoot {
    protected Connection _connection;

    /**
     * Returns null when the connection can be used, else the error text.
     */
    public String connectDB(Connection connection) {
        _connection = connection;
        try {
            return connection.isClosed() ? "Conexiunea la baza de date este inchisa" : null;
        } catch (SQLException e) {
            return e.toString();
        }
    }

    public String establishResults(CallableStatement statement, String type) throws SQLException {
        return establishResults(statement.getString(1), statement.getInt(2), type);
    }

    /**
     * Returns the message; a code above 1 is an error of the loader and is logged.
     */
    public String establishResults(String message, int code, String type) {
        if (code > 1)
            LogTrace.log("eroare " + type + " (" + code + "): " + message, 2);
        return message;
    }
}
