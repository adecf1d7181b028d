#!/bin/sh
# Starts the stand-ins' file server on this machine (target/www, built by "mvn package"), then the
# client pointed at it; the server stops when the client ends. Arguments go to the client.
cd "$(dirname "$0")"
PORT=${JODAF_PORT:-8765}
[ -f target/jodaf-client-1.jar ] || mvn -q package -DskipTests || exit 1
python3 -m http.server --bind 127.0.0.1 --directory target/www "$PORT" >/dev/null 2>&1 &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
java -DJodafComm_URL="http://127.0.0.1:$PORT/server.xml" -jar target/jodaf-client-1.jar "$@"
