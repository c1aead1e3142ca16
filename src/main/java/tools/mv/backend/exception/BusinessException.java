package tools.mv.backend.exception;

/**
 * A refusal the user can act on; BaseController answers it as a warning and logs its detail.
 * Unchecked, so it passes through methods without a throws clause.
 */
public class BusinessException extends RuntimeException {
    private final String detail = "";

    public BusinessException(String msg) {
        super(msg);
    }

    public String getDetail() {
        return detail;
    }
}
