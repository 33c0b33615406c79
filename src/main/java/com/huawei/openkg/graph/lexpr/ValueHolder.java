package com.huawei.openkg.graph.lexpr;

import com.huawei.openkg.graph.Variable;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class ValueHolder implements VariableHolder {
    private Object value;

    ValueHolder(Object value) {
        this.value = valTrans(Objects.requireNonNull(value, "ValueHolder: value is null"));
    }

    /**
     * Numeric strings become numbers: "42" and "7L" become Long, "3.5" and "2d" become Double, and
     * "2f" becomes Float. Other values, and text that does not parse, such as "1.2.3" or digits
     * beyond a long, are kept as given.
     */
    Object valTrans(Object val) {
        if(val instanceof String) {
            if(((String) val).matches("[-]*[0-9]+([.][0-9]+)*[dDfFLl]{0,1}")) {
                String numStr = val.toString().toLowerCase(Locale.ROOT);
                try {
                    if(numStr.endsWith("f"))
                        return Float.parseFloat(numStr);
                    else if(numStr.endsWith("d"))
                        return Double.parseDouble(numStr);
                    else if(numStr.endsWith("l"))
                        return Long.parseLong(numStr.substring(0, numStr.length() - 1));
                    else if(numStr.contains("."))
                        return Double.parseDouble(numStr);
                    else
                        return Long.parseLong(numStr);
                } catch (NumberFormatException e) {
                    return val;
                }
            }
        }

        return val;
    }

    @Override
    public Object eval(Variable var) {
        // The constant is returned whatever the argument.
        return value;
    }
    @Override
    public Object eval(Map<String, Variable> context) {
        return value;
    }
}
