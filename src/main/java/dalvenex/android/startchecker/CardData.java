/*
 * Keeps one card check: when the card was checked, its card number, and whether it was sent. The
 * start number, runner name, class, start time and error text are set by other code.
 * toCommandString and the String constructor turn the time and card number into tab-separated text
 * and back.
 */
package dalvenex.android.startchecker;

import java.util.Calendar;
import java.util.Date;

public class CardData {
    public Date checkDate;
    public int cardNumber;
    public boolean sent;

    public String errorMessage;
    public String startNumber;
    public String runnerName;
    public String className;
    public Long startTime;

    /** Constructor. */
    public CardData(Date aCheckDate, int aCardNumber) {
        checkDate = aCheckDate;
        cardNumber = aCardNumber;
        sent = false;
    }

    /** Constructor. */
    public CardData(String aCommandString) {
        // Needs at least two tab-separated fields, epoch milliseconds then card number; fewer
        // fields or non-numeric text throw, and sent stays false.
        String[] elements = aCommandString.split("\t");
        checkDate = new Date(Long.parseLong(elements[0]));
        cardNumber = Integer.parseInt(elements[1]);
    }

    /** Build string to use executing application command.
     *  @return command string
     */
    public String toCommandString() {
        return Long.toString(this.checkDate.getTime()) + "\t"
                + Integer.toString(this.cardNumber);
    }

    /** Get second value of check date.
     *  @return second time (from midnight)
     */
    public int getSeconds() {
        // Uses the default time zone; for example 09:05:07 gives 9*3600 + 5*60 + 7 = 32707.
        Calendar cal = Calendar.getInstance();
        cal.setTime(checkDate);
        return cal.get(Calendar.HOUR_OF_DAY) * 3600
                + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
    }
}
