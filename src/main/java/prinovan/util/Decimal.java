package prinovan.util;

import java.math.BigDecimal;

/**
 * A decimal number, kept exactly as written so that it is parsed and printed without loss.
 */
public class Decimal {

    private final BigDecimal value;

    public Decimal(double value) {
        this.value = BigDecimal.valueOf(value);
    }

    /**
     * @throws NumberFormatException when the text is not a decimal number
     */
    public Decimal(String text) {
        this.value = new BigDecimal(text);
    }

    @Override
    public String toString() {
        return value.toPlainString();
    }
}
