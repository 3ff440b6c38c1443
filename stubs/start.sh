#!/usr/bin/env bash
# Starts the stand-ins on this machine (once; a second call finds them running):
# the head-office web service (stubs/server) and the ECN service (stubs/ecn).
# State and logs go to stubs/run/ (or $MO_STUB_STATE).
cd "$(dirname "$0")/.."
export MO_STUB_STATE="${MO_STUB_STATE:-$PWD/stubs/run}"
mkdir -p "$MO_STUB_STATE"
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
if ! up "${MO_SERVER_PORT:-8090}"; then setsid nohup python3 stubs/server/server.py </dev/null >"$MO_STUB_STATE/server.log" 2>&1 & fi
if ! up "${MO_ECN_HTTPS_PORT:-443}"; then setsid nohup python3 stubs/ecn/ecn.py </dev/null >"$MO_STUB_STATE/ecn.log" 2>&1 & fi
for i in $(seq 1 60); do
    if up "${MO_SERVER_PORT:-8090}" && up "${MO_ECN_HTTPS_PORT:-443}" && up "${MO_ECN_HTTP_PORT:-80}"; then exit 0; fi
    sleep 0.5
done
echo "stand-ins did not start; see $MO_STUB_STATE/*.log" >&2
exit 1
