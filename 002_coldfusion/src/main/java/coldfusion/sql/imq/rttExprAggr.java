/*
 * Computes an aggregate by visiting every row of the current group. It points the shared
 * TableListIterator at each row in turn, evaluates its argument there, and restores the original
 * current row afterward. The result type is decided from the function and the argument's type, and
 * the value left in result follows that type.
 */
package coldfusion.sql.imq;

import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import java.sql.Types;
import java.util.List;

/**
 * An aggregate over the rows of the current group: COUNT, SUM, AVG, MIN, MAX (nulls left out);
 * COUNT(*) has no argument.
 */
final class rttExprAggr extends rttExpr {

    private final String func;
    private final rttExpr arg;

    rttExprAggr(String func, rttExpr arg) {
        this.func = func;
        this.arg = arg;
    }

    boolean hasAggrExpr() {
        return true;
    }

    void validate(TableList tableList) throws imqException {
        if (arg != null) {
            arg.validate(tableList);
        }
    }

    int getJavaType() {
        // COUNT is typed as a long, but its value is an Integer and its SQL type is INTEGER.
        if (func.equals("COUNT")) {
            return JAVA_LONG;
        }
        int t = arg.getJavaType();
        if (func.equals("MIN") || func.equals("MAX")) {
            return t;
        }
        // SUM of whole numbers stays JAVA_LONG; AVG, and SUM of anything else, are JAVA_DOUBLE.
        return func.equals("SUM") && t == JAVA_LONG ? JAVA_LONG : JAVA_DOUBLE;
    }

    int getSqlType() {
        if (func.equals("MIN") || func.equals("MAX")) {
            return arg.getSqlType();
        }
        return func.equals("COUNT") ? Types.INTEGER : super.getSqlType();
    }

    void evaluate(TableListIterator tblListIter) throws imqException {
        List rows = tblListIter.getGroupRows();
        if (arg == null) {
            // COUNT(*) counts every row of the group, nulls included.
            result = Integer.valueOf(rows.size());
            return;
        }
        // Saved because the loop moves the iterator's current row, and the caller's later
        // evaluation expects the original row back.
        Row current = tblListIter.getCurrentRow(0);
        int count = 0;
        long longSum = 0;
        double sum = 0;
        Object best = null;
        for (int i = 0; i < rows.size(); i++) {
            tblListIter.setCurrentRow((Row) rows.get(i));
            arg.evaluate(tblListIter);
            Object v = arg.getResult();
            if (v == null) {
                continue;
            }
            count++;
            if (func.equals("MIN") || func.equals("MAX")) {
                // The first non-null value seeds best; later values replace it only when strictly
                // smaller for MIN or strictly larger for MAX, so ties keep the earlier row's
                // value.
                int c = best == null ? 0 : compare(v, best);
                if (best == null || (func.equals("MIN") ? c < 0 : c > 0)) {
                    best = v;
                }
            } else if (!func.equals("COUNT")) {
                Double d = Cast._double(v, false, false);
                if (d == null) {
                    // SUM and AVG refuse a value that Cast cannot read as a number.
                    throw new imqException(RB.getString(this, "NotANumber", Cast._String(v)));
                }
                if (v instanceof Number) { // read when the column is whole numbers
                    longSum += ((Number) v).longValue();
                }
                sum += d.doubleValue();
            }
        }
        tblListIter.setCurrentRow(current);
        if (func.equals("COUNT")) {
            result = Integer.valueOf(count);
        } else if (func.equals("MIN") || func.equals("MAX")) {
            result = best;
        } else if (count == 0) {
            result = null;
        } else if (func.equals("AVG")) {
            result = Double.valueOf(sum / count);
        } else {
            result = getJavaType() == JAVA_LONG ? (Object) Long.valueOf(longSum) : Double.valueOf(sum);
        }
    }
}
