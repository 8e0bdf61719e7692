/*
 * Hands the command-line study list to the list-provider machinery as a single batch. The first
 * fillNextBatch adds every uid and returns a cursor. Once batchCompleted has run, later calls add
 * nothing and return null, as FileProvider does at the end of its file.
 */
package mellevex.wormhole.export;

import java.io.IOException;
import java.util.List;

/**
 * The studies given on the command line, sent as one batch whatever the batch size.
 */
class SimpleProvider extends ListProvider<NullCursor> {
    private final List<String> studies;
    private boolean sent = false;

    SimpleProvider(List<String> studies) {
        this.studies = studies;
    }

    @Override
    NullCursor newCursor() {
        return new NullCursor();
    }

    @Override
    protected void initProvider() {
    }

    @Override
    protected NullCursor fillNextBatch(List<String> batch, NullCursor from) {
        // sent is set only in batchCompleted, so a batch that is filled but never completed is
        // filled again with the same list on the next call.
        if (sent) {
            return null;
        }
        // batchSize is not consulted, so the batch can hold more uids than the other providers
        // would put in one.
        batch.addAll(studies);
        return new NullCursor();
    }

    @Override
    public void batchCompleted() throws IOException {
        super.batchCompleted();
        sent = true;
    }

    @Override
    protected void appendLogString(StringBuilder str) {
        str.append("Command line: ").append(studies.size()).append(" studies");
    }
}
