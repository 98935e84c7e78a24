package EldaVan;

/**
 * Decodes one folder: coders are linked through bind pairs, put into decoding order, fed from
 * packed streams, then run and their outputs merged.
 */
class FolderDecoder {
    private CoderList folders = new CoderList();
    private BufferList streams = new BufferList();
    private BindPairList bindPairs = new BindPairList(); // Pairs of per-folder coder indices in this folder
    private LongList unpackSizes = new LongList();  // sizes of the decoded coder streams
    private IntList pending = new IntList();         // coder indices in decoding order

    // The first unassigned coder output goes to the given output stream,
    // further unassigned outputs are buffered and merged into it afterwards.
    private OutputList outputs = new OutputList();

    private String password = "";                  // for encrypted folders
    private CoderInput passwordCoder; // decoder with password set (if encrypted folder)

    public void addBindPair(int inIndex, int inStream, int outIndex, int outStream) {
        bindPairs.add(new BindPair(inIndex, inStream, outIndex, outStream));
    }

    /**
     * Set up coders: connects the bound coder streams through buffers.
     */
    public void setupCoders() {
        // With no explicit bind pairs the coders are chained in index order; a folder with a
        // single coder gets no pairs at all.
        if (bindPairs.size() == 0)
            addDefaultBindPairs();
        // Set up per-folder input streams
        for (int i = 0; i < bindPairs.size(); ++i) {
            BindPair bp = bindPairs.get(i);
            // Each bind pair gets its own buffer, which is the output of one coder and the input
            // of the next; it is kept in streams so closeStreams releases it.
            StreamBuffer buf = new StreamBuffer(password);
            folders.get(bp.fromCoder).setOutput(bp.fromStream, (CoderOutput) buf);
            folders.get(bp.toCoder).setInput(bp.toStream, (CoderInput) buf);
            streams.add(buf);
        }
        // Set up utility classes to handle encryption decoding
        if (passwordCoder != null) {
            // Only input 0 of the first source coder is replaced by the password coder; any other
            // source coder keeps its input.
            IntList inCoders = getSourceCoders();
            if (inCoders.size() > 0)
                folders.get(inCoders.get(0)).setInput(0, passwordCoder);
        }

        // Assign output streams to unused coder outputs
        if (outputs.size() > 0) { // i.e. decoder was given output streams
            boolean singleOutputAssigned = false;
            for (int i = 0; i < folders.size(); ++i) {
                Coder coder = folders.get(i);
                for (int j = 0; j < coder.getOutputCount(); ++j) {
                    // Outputs that feed another coder are skipped, so only dangling outputs reach
                    // the caller's streams.
                    if (findBindPair(i, j) != null) // i.e. already asigned
                        continue;
                    // This is an unassigned output stream
                    Object os = null;
                    if (!singleOutputAssigned) { // i.e. first unasigned coder output goes directly to output stream
                        coder.setOutput(j, outputs.get(0));
                        singleOutputAssigned = true;
                    } else {
                        // Extra dangling outputs are buffered and appended to outputs, so
                        // mergeOutputs later copies them into outputs.get(0) in coder index order.
                        StreamBuffer buf = new StreamBuffer(password);
                        streams.add(buf);
                        coder.setOutput(j, (CoderOutput) buf);
                        outputs.add(buf);
                    }
                }
            }
        }
    }

    /**
     * Close all pending stream objects
     */
    public void closeStreams() {
        for (int i = 0; i < streams.size(); ++i) {
            StreamBuffer s = streams.get(i);
            if (s != null)
                s.release();
        }
    }

    /*
     * Orders the coders: source coders first, then the coders they feed, level by level.
     */
    public void decodeAll() {
        // Pending gets the source coders, then each level reached through bind pairs. The loop
        // ends only when a level has no successors, so the bind pairs must not form a cycle.
        setupCoders();
        // Get unassociated input coder(s)
        IntList inCoderIndices = getSourceCoders();
        pending.addAll(inCoderIndices);
        IntList nextCoders;
        for (IntList inCoders = inCoderIndices;
             inCoders != null && inCoders.size() > 0;
             inCoders = nextCoders) {
            nextCoders = getNextCoders(inCoders);
            pending.addAll(nextCoders);
        }
    }

    /**
     * Re-initialize decoder object so it can be used again.
     * Previously decoded instreams are no longer needed and can be garbage collected.
     */
    public void reset() {
        folders.clear();
        streams.clear();
        bindPairs.clear();
        pending.clear();
        unpackSizes.clear();
    }

    /**
     * Order matters: coders must be set before decodeAll builds pending, and applyUnpackSizes
     * walks pending. setFinalOutput runs after setupCoders so the sink's output 0 ends up as
     * outStream.
     */
    public void decode(FolderInfo folderInfo, PackInfo packInfo, ArchiveSource inStream, CoderOutput outStream) {
        folders.setCoders(folderInfo.coders);
        decodeAll();

        bindCoderStreams(folderInfo, packInfo, inStream);
        setFinalOutput(outStream);
        applyUnpackSizes(folderInfo.unpackSizes);

        try {
            recordUnpackSizes();
            mergeOutputs();
        } catch (AbortedException e) {
            throw e;
        } catch (Exception e) {
            // For encrypted folders every other failure is reported as a missing or wrong
            // password, error 105.
            if (folderInfo.isEncrypted()) {
                // Possibly encrypted folder that failed to decrypt. Very probably a bad passwod.
                throw new ArchiveException(105, "The password is missing or incorrect.");
            }
            // Throw an informative exception to the user
            throw new ArchiveException(e);
        } finally {
            // On success mergeOutputs has already called closeStreams, so release may run twice on
            // the same buffer.
            closeStreams();
        }
    }

    // Does nothing.
    public void onFinish() {
    }

    private void addDefaultBindPairs() {
        // Default bind mapping chains the coders:
        // output stream 0 of coder i feeds input stream 0 of coder i + 1.
        // This will be called when no bind pairs were explicitly specified.
        for (int i = 0; i < folders.size() - 1; ++i)
            addBindPair(i, 0, i + 1, 0);
    }

    /**
     * Returns the first pair fed by the given coder output, or null when that output is dangling.
     */
    private BindPair findBindPair(int out, int outStrm) {
        for (int i = 0; i < bindPairs.size(); ++i) {
            BindPair bp = bindPairs.get(i);
            if (bp.fromCoder == out && bp.fromStream == outStrm)
                return bp;
        }
        return null;
    }

    /**
     * Successors of a whole level, each listed once per level.
     */
    private IntList getNextCoders(IntList inCoders) {
        IntList nextCoders = new IntList();
        for (int i = 0; i < inCoders.size(); ++i) {
            IntList outCoders = getOutputCoders(inCoders.get(i));
            for (int j = 0; j < outCoders.size(); ++j)
                if (!nextCoders.contains(outCoders.get(j)))
                    nextCoders.add(outCoders.get(j));
        }
        return nextCoders;
    }

    /**
     * Source coders are those no bind pair feeds; only they receive packed streams.
     */
    private IntList getSourceCoders() {
        IntList sourceCoders = new IntList();
        for (int i = 0; i < folders.size(); ++i)
            if (getInputCoders(i).size() == 0)
                sourceCoders.add(i);
        return sourceCoders;
    }

    /**
     * Sink coders feed no other coder; setFinalOutput requires exactly one.
     */
    private IntList getSinkCoders() {
        IntList sinkCoders = new IntList();
        for (int i = 0; i < folders.size(); ++i)
            if (getOutputCoders(i).size() == 0)
                sinkCoders.add(i);
        return sinkCoders;
    }

    private IntList getInputCoders(int i) {
        IntList inCoders = new IntList();
        for (int j = 0; j < bindPairs.size(); ++j)
            if (bindPairs.get(j).toCoder == i)
                inCoders.add(bindPairs.get(j).fromCoder);
        return inCoders;
    }

    private IntList getOutputCoders(int i) {
        IntList outCoders = new IntList();
        for (int j = 0; j < bindPairs.size(); ++j)
            if (bindPairs.get(j).fromCoder == i)
                outCoders.add(bindPairs.get(j).toCoder);
        return outCoders;
    }

    /**
     * Runs the coders in decoding order and records the size of each of their streams.
     */
    private void recordUnpackSizes() {
        // Runs in pending order, so every producer runs before the coders that read its buffers.
        for (int i = 0; i < pending.size(); ++i) {
            Coder coder = folders.get(pending.get(i));
            coder.run();
            coder.finish();
            long mainSize = 0;
            for (int j = 0; j < coder.getStreamInfo().inputCount; ++j) {
                long outSize = coder.getInput(j).getSize();
                // One entry per input stream, appended in pending order.
                unpackSizes.add(outSize); // size of each of this coder's streams

            }
        }
    }

    private void mergeOutputs() {
        // Merge output streams into one stream if needed
        if (outputs.size() > 1) {
            // Entry 0 is the caller's stream; the rest are the StreamBuffers added in setupCoders,
            // hence the cast.
            CoderOutput mergedOut = outputs.get(0);
            // Copy the rest of the output streams into the merged stream
            for (int i = 1; i < outputs.size(); ++i) {
                StreamBuffer source = (StreamBuffer) outputs.get(i);
                copyStream(source, mergedOut);
                source.release();
            }
        }

        closeStreams();
    }

    private static void copyStream(StreamBuffer source, CoderOutput target) {
        byte[] buf = new byte[4096];
        int sz = buf.length;
        int n;
        // Copies in 4096-byte chunks and stops at the first read returning 0 or less.
        while ((n = source.read(buf, 0, sz)) > 0)
            target.write(buf, 0, n);
    }

    private void setFinalOutput(CoderOutput outStream) {
        IntList sinkCoder = getSinkCoders();
        if (sinkCoder.size() != 1)
            throw new ArchiveException(
                    "Destination coder is not unique.");
        folders.get(sinkCoder.get(0)).setOutput(0, outStream);
    }

    private void bindCoderStreams(FolderInfo folderInfo,
                                  PackInfo packInfo, ArchiveSource inStream) {
        IntList srcCoders = getSourceCoders();
        // packIndex runs across all source coders. Example: sources with 2 and 1 inputs use
        // packStreamIndices entries 0 and 1, then 2.
        int packIndex = 0;
        for (int i = 0; i < srcCoders.size(); ++i) {
            Coder coder = folders.get(srcCoders.get(i));
            StreamInfo sis = coder.getStreamInfo();
            for (int j = 0; j < sis.inputCount; ++j) {
                PackedStream packedStream = packInfo.getStream(folderInfo.packStreamIndices.get(packIndex++));
                PackedInputStream pis = new PackedInputStream(inStream, packedStream.offset, packedStream.length);
                coder.setInput(j, pis);
                // Only a single-input coder's packed stream closes itself at its end.
                pis.setCloseAtEnd((sis.inputCount == 1)); // close stream if the coder has a single input
            }
        }
    }

    private void applyUnpackSizes(LongList sizes)
            throws ArchiveException {
        // Sizes are consumed one per coder output in pending order; too few throws, extra entries
        // are ignored.
        int packIndex = 0;
        for (int i = 0; i < pending.size(); ++i) {
            Coder coder = folders.get(pending.get(i));
            for (int j = 0; j < coder.getStreamInfo().outputCount; ++j) {
                if (packIndex >= sizes.size())
                    throw new ArchiveException("unpacked size invalid");
                long outSize = sizes.get(packIndex++);
                coder.getOutput(j).setSize(outSize);
            }
        }
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
