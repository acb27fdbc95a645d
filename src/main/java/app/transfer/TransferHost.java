package app.transfer;

/** Objects that can own transfers (usually, some Managers) must implement this interface. */
public interface TransferHost {
}
