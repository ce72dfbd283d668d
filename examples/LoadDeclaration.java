import java.sql.Connection;
import java.sql.DriverManager;
import java.time.LocalDate;

import sytaza.Validator;

/**
 * Validates a D213 declaration and loads it into the loader database:
 * LoadDeclaration JDBC_URL FILE. The errors go to FILE.txt; a declaration with errors is not kept.
 */
public class LoadDeclaration {
    public static void main(String[] args) throws Exception {
        LocalDate today = LocalDate.now();
        try (Connection connection = DriverManager.getConnection(args[0])) {
            int errors = new Validator().parseDocument(args[1], args[1] + ".txt", today.getYear(),
                    today.getMonthValue(), "L", connection);
            System.out.println("rezultat:" + errors);
        }
    }
}
