#!/usr/bin/env bash
# Stand-in plumbing (no outside code): makes, with Debian's ffmpeg, the small media the media server stand-in
# (stubs/src/test/java/com/norletia/stubs/MediaServer.kt) serves: a 2 s MP4 with sound, the same as HLS (a master
# playlist, one variant, AES-128 segments and their key) and as DASH, and a 3 s MP3 the radio stations stream.
# Usage: media.sh <out-dir>
set -euo pipefail
out=$1/media
[ -f "$out/radio.mp3" ] && exit 0
command -v ffmpeg >/dev/null || { echo "media.sh: no ffmpeg, no stand-in media" >&2; exit 0; }
rm -rf "$out"; mkdir -p "$out/hls" "$out/dash"
ff() { ffmpeg -nostdin -hide_banner -loglevel error -y "$@"; }
ff -f lavfi -i testsrc=size=160x90:rate=10 -f lavfi -i sine=frequency=440:sample_rate=22050 -t 2 \
  -c:v libx264 -preset veryfast -pix_fmt yuv420p -g 10 -c:a aac -b:a 32k -movflags +faststart "$out/clip.mp4"
head -c 16 /dev/urandom > "$out/hls/key.bin"
printf 'key.bin\n%s\n' "$out/hls/key.bin" > "$out/keyinfo"
ff -i "$out/clip.mp4" -c copy -f hls -hls_time 1 -hls_playlist_type vod -hls_key_info_file "$out/keyinfo" \
  -hls_segment_filename "$out/hls/seg%d.ts" "$out/hls/video.m3u8"
printf '#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=300000,RESOLUTION=160x90\nvideo.m3u8\n' > "$out/hls/master.m3u8"
ff -i "$out/clip.mp4" -c copy -f dash -seg_duration 1 -use_template 1 -use_timeline 1 "$out/dash/manifest.mpd"
rm -f "$out/keyinfo"
ff -f lavfi -i sine=frequency=660:sample_rate=22050 -t 3 -c:a libmp3lame -b:a 32k "$out/radio.mp3"
