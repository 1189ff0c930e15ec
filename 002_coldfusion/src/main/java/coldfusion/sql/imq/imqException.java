package coldfusion.sql.imq;

import java.sql.SQLException;

/**
 * An error in a query-of-queries SELECT: its text, its tables and columns, or a value it meets. An
 * SQLException, so the cfquery tag answers it as it answers Executive.executeQuery.
 */
public class imqException extends SQLException {

    private static final long serialVersionUID = 1L;

    imqException(String message) {
        super(message);
    }
}
