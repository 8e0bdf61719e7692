package mellevex.taskd;

/**
 * What the runner hands to a running script besides its properties; this runner hands on nothing
 * more.
 */
public class IMScriptContext {
}
