#!/usr/bin/env bash
# Starts the laboratories' server stand-in (stubs/LabServer.java) in the background and waits until it answers.
# Its process id goes to ${TMPDIR:-/tmp}/lab-server.pid; stop it with: kill "$(cat "${TMPDIR:-/tmp}/lab-server.pid")"
cd "$(dirname "$0")/.." || exit 1
pidfile="${TMPDIR:-/tmp}/lab-server.pid"
up() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }
if up; then echo "lab server stand-in already running"; exit 0; fi
java stubs/LabServer.java stubs > "${TMPDIR:-/tmp}/lab-server.log" 2>&1 &
echo $! > "$pidfile"
for _ in $(seq 60); do
  up && { echo "lab server stand-in running (pid $(cat "$pidfile"))"; exit 0; }
  kill -0 "$(cat "$pidfile")" 2>/dev/null || break
  sleep 1
done
echo "lab server stand-in did not start:" >&2
cat "${TMPDIR:-/tmp}/lab-server.log" >&2
exit 1
