/* Stand-in for the VideoProcessor library (com.hw.videoprocessor, not served): re-encodes with the
 * pure-Java JCodec instead of MediaCodec. The MP4's H.264 video is decoded, scaled to
 * outWidth x outHeight (rounded down to even numbers, as 4:2:0 needs), encoded again as H.264
 * (I and P frames) whose quantizer follows the bitrate, and written at frameRate frames a second.
 * The first audio track is copied unchanged when it is AAC; any other audio is dropped. A rotation
 * tag is not carried over. Other containers or video codecs throw, and a failed run leaves no
 * output file. */
package com.hw.videoprocessor;

import android.content.Context;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.encode.RateControl;
import org.jcodec.codecs.h264.io.model.SliceType;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.LanczosResampler;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VideoProcessor {

    /**
     * The context is ignored, unlike the library, which works through MediaCodec.
     */
    public static Processor processor(Context context) {
        return new Processor();
    }

    public static class Processor {
        // Decoded pictures wait here to be put back in display order (streams with B frames).
        private static final int REORDER_DEPTH = 8;

        private String input;
        private String output;
        private int outWidth;
        private int outHeight;
        private int bitrate;
        private int frameRate;

        private H264Encoder encoder;
        private MuxerTrack videoTrack;
        private long frameCount;

        public Processor input(String input) {
            this.input = input;
            return this;
        }

        public Processor output(String output) {
            this.output = output;
            return this;
        }

        public Processor outWidth(int outWidth) {
            this.outWidth = outWidth;
            return this;
        }

        public Processor outHeight(int outHeight) {
            this.outHeight = outHeight;
            return this;
        }

        public Processor bitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public Processor frameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        /**
         * Every setting must be given. A frame rate of 0 throws ArithmeticException at the bitrate
         * split, unlike the library, which keeps the source's values for settings left unset.
         */
        public void process() throws Exception {
            SeekableByteChannel in = NIOUtils.readableChannel(new File(input));
            SeekableByteChannel out = null;
            boolean done = false;
            try {
                MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(in);
                DemuxerTrack video = demuxer.getVideoTrack();
                if (video == null || video.getMeta().getCodec() != Codec.H264) {
                    throw new IOException("no H.264 video track in " + input);
                }
                Size size = video.getMeta().getVideoCodecMeta().getSize();
                H264Decoder decoder = H264Decoder.createH264DecoderFromCodecPrivate(video.getMeta().getCodecPrivate());
                byte[][] buffer = Picture.create((size.getWidth() + 15) & ~15, (size.getHeight() + 15) & ~15,
                        ColorSpace.YUV420J).getData();
                Size outSize = new Size(outWidth & ~1, outHeight & ~1);
                LanczosResampler resampler = null;

                out = NIOUtils.writableChannel(new File(output));
                MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
                videoTrack = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(outSize, ColorSpace.YUV420J));
                encoder = new H264Encoder(new BitrateControl(bitrate / frameRate));
                frameCount = 0;

                // Keyed by the time (from the first frame) at which each picture stops being shown.
                TreeMap<Double, Picture> pending = new TreeMap<>();
                double start = -1;
                Packet packet;
                while ((packet = video.nextFrame()) != null) {
                    if (start < 0) {
                        start = packet.getPtsD();
                    }
                    Picture decoded = decoder.decodeFrame(packet.getData(), buffer);
                    if (decoded == null) {
                        continue;
                    }
                    Picture src = decoded.cropped();
                    if (resampler == null) {
                        resampler = new LanczosResampler(src.getSize(), outSize);
                    }
                    Picture scaled = Picture.create(outSize.getWidth(), outSize.getHeight(), ColorSpace.YUV420J);
                    resampler.resample(src, scaled);
                    pending.put(packet.getPtsD() + packet.getDurationD() - start, scaled);
                    if (pending.size() > REORDER_DEPTH) {
                        encode(pending.pollFirstEntry());
                    }
                }
                while (!pending.isEmpty()) {
                    encode(pending.pollFirstEntry());
                }

                // The demuxer hands AAC out as ADTS frames, the form the muxer takes.
                List<DemuxerTrack> audios = demuxer.getAudioTracks();
                if (!audios.isEmpty() && audios.get(0).getMeta().getCodec() == Codec.AAC) {
                    MuxerTrack audioTrack = muxer.addAudioTrack(Codec.AAC, audios.get(0).getMeta().getAudioCodecMeta());
                    while ((packet = audios.get(0).nextFrame()) != null) {
                        audioTrack.addFrame(packet);
                    }
                }
                muxer.finish();
                done = frameCount > 0;
            } finally {
                NIOUtils.closeQuietly(in);
                NIOUtils.closeQuietly(out);
                if (!done) {
                    new File(output).delete();
                }
            }
            if (!done) {
                throw new IOException("no video frame decoded from " + input);
            }
        }

        /**
         * Output frame n is shown from n / frameRate on; each one that starts before the picture
         * ends shows it, so pictures are repeated or skipped when the rates differ.
         */
        private void encode(Map.Entry<Double, Picture> entry) throws IOException {
            long end = Math.round(entry.getKey() * frameRate);
            for (; frameCount < end; frameCount++) {
                Picture picture = entry.getValue();
                ByteBuffer buf = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
                VideoEncoder.EncodedFrame frame = encoder.encodeFrame(picture, buf);
                videoTrack.addFrame(Packet.createPacket(frame.getData(), frameCount, frameRate, 1, frameCount,
                        frame.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
            }
        }
    }

    /**
     * Picture-level rate control: each P picture is given bitrate / frameRate bits, an I picture
     * three times that, both less a share of what has been overspent. After each picture the
     * quantizer of its type moves by half the step the bits it took call for (6 steps double the
     * size), so the stream keeps near the bitrate; savings count for at most two frames.
     */
    private static class BitrateControl implements RateControl {
        private final int frameBits;
        private final int[] qp = {26, 26};
        private long balance;
        private int type;
        private int target;
        private int spent;

        BitrateControl(int frameBits) {
            this.frameBits = frameBits;
        }

        @Override
        public int startPicture(Size size, int maxSize, SliceType sliceType) {
            if (spent > 0) {
                balance = Math.min(balance + frameBits - spent, 2L * frameBits);
                long step = Math.round(1.5 * Math.log((double) spent / target) / Math.log(2));
                qp[type] = (int) Math.max(16, Math.min(51, qp[type] + Math.max(-4, Math.min(4, step))));
            }
            type = sliceType == SliceType.I ? 1 : 0;
            target = (int) Math.max(frameBits / 4, (type == 1 ? 3L : 1L) * frameBits + balance / 16);
            spent = 0;
            return qp[type];
        }

        @Override
        public int initialQpDelta() {
            return 0;
        }

        @Override
        public int accept(int bits) {
            spent += bits;
            return 0;
        }
    }
}
