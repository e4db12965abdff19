// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

public class BigDecimalConstants {

    public static final BigDecimal ONEHUNDRED = new BigDecimal(100);
}
