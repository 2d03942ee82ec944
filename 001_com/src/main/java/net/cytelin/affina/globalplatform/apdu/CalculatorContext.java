/*
 * Wraps a LengthCalculator, either passed in directly or created by reflection from a class name,
 * and forwards getLength to it unchanged. Reflection errors are logged at SEVERE and rethrown as
 * IllegalArgumentException.
 */
package net.cytelin.affina.globalplatform.apdu;

import java.util.logging.Level;
import java.util.logging.Logger;

class CalculatorContext implements LengthCalculator {
    private LengthCalculator calc;

    public CalculatorContext(LengthCalculator calculator) {
        calc = calculator;
    }

    public CalculatorContext(String classRef) {
        try {
            // The named class needs an accessible no-argument constructor; a class that exists but
            // is not a LengthCalculator raises ClassCastException, which none of these catches
            // handle.
            calc = (LengthCalculator) Class.forName(classRef).newInstance();
        } catch (InstantiationException ex) {
            Logger.getLogger(CalculatorContext.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(CalculatorContext.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(CalculatorContext.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }

    public int getLength(int keySize, int offset) {
        return calc.getLength(keySize, offset);
    }
}
