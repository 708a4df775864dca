/*
 * Wraps a StreamOutput so that tracks of type 3 get a FilteredTrackSink, built from the delegate's
 * track and the factory and cached per id. Tracks of any other type pass straight through and set
 * hasNonTextTrack. When endTracks runs after the delegate is told, every cached wrapper is marked
 * end of stream, but only if some other-type track was requested. seekMap is forwarded unchanged.
 */
package player.track;

import android.util.SparseArray;

import y1.SeekMapInfo;
import y1.StreamOutput;
import y1.TrackSink;

public final class MultiTrackOutput implements StreamOutput {
    public final StreamOutput delegate;
    /**
     * Set by the first request for a track of a type other than 3 and never cleared here.
     */
    public boolean hasNonTextTrack;
    public final AudioCodec.TrackOutputFactory outputFactory;
    public final SparseArray trackOutputs;

    public MultiTrackOutput(StreamOutput streamOutput, AudioCodec.TrackOutputFactory trackOutputFactory) {
        this.delegate = streamOutput;
        this.outputFactory = trackOutputFactory;
        this.trackOutputs = new SparseArray();
    }

    @Override // y1.StreamOutput
    public void endTracks() {
        this.delegate.endTracks();
        // If only type-3 tracks were requested, the wrappers are left without end of stream.
        if (this.hasNonTextTrack) {
            for (int i = 0; i < this.trackOutputs.size(); i++) {
                ((FilteredTrackSink) this.trackOutputs.valueAt(i)).setEndOfStream(true);
            }
        }
    }

    @Override // y1.StreamOutput
    public void seekMap(SeekMapInfo seekMapInfo) {
        this.delegate.seekMap(seekMapInfo);
    }

    @Override // y1.StreamOutput
    public TrackSink track(int id, int type) {
        // Type 3 tracks are wrapped in a cached filtering sink; all others go straight to the delegate.
        if (type == 3) {
            // Repeat requests for the same id return the cached wrapper, so delegate.track runs
            // only once per type-3 id through this object.
            FilteredTrackSink existing = (FilteredTrackSink) this.trackOutputs.get(id);
            if (existing != null) {
                return existing;
            }
            FilteredTrackSink created = new FilteredTrackSink(this.delegate.track(id, type), this.outputFactory);
            this.trackOutputs.put(id, created);
            return created;
        }
        this.hasNonTextTrack = true;
        return this.delegate.track(id, type);
    }
}
