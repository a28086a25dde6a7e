/*
 * A serializable message type with no fields of its own.
 */
package message;

import java.io.Serializable;

public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

}
