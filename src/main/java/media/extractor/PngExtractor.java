/*
 * Reads a PNG file as one image sample by delegating to media3's SingleSampleExtractor. The
 * extractor is configured with a file signature value, a signature length of two bytes and the
 * image/png MIME type. seek, sniff, init and read all forward to that delegate.
 */
package media.extractor;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SingleSampleExtractor;

import java.io.IOException;
import java.util.List;

public final class PngExtractor implements Extractor {
    public final SingleSampleExtractor delegate = new SingleSampleExtractor(35152, 2, "image/png");

    @Override
    public void seek(long position, long time) {
        this.delegate.seek(position, time);
    }

    /**
     * Falls back to the Extractor interface's default implementation, as getSniffFailureDetails
     * does below.
     */
    @Override
    public Extractor getUnderlyingImplementation() {
        return Extractor.super.getUnderlyingImplementation();
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        // The delegate compares the input's leading bytes with the configured signature to decide
        // whether this extractor applies.
        return this.delegate.sniff(input);
    }

    @Override
    public void init(ExtractorOutput output) {
        this.delegate.init(output);
    }

    @Override
    public int read(ExtractorInput input, PositionHolder position) throws IOException {
        // Returns the delegate's result code unchanged, so callers see the standard Extractor read
        // results.
        return this.delegate.read(input, position);
    }

    @Override
    public List getSniffFailureDetails() {
        return Extractor.super.getSniffFailureDetails();
    }

    /**
     * release is empty and does not call the delegate.
     */
    @Override
    public void release() {
    }
}
