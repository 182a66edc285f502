"""Stand-in for a Milvus server, for local runs: a gRPC server that answers the Milvus client's
Connect (milvus.proto.milvus.MilvusService) with an empty ConnectResponse, whose status code 0 lets
the client go on; every other method answers UNIMPLEMENTED. It holds no collections or vectors.

Start: /usr/bin/python3 stubs/milvus_server.py [--port PORT]   (default 19530; needs Debian's
apt package python3-grpcio, installed for /usr/bin/python3 only)
"""
import sys
from concurrent import futures

import grpc

CONNECT = "/milvus.proto.milvus.MilvusService/Connect"
PORT = int(sys.argv[sys.argv.index("--port") + 1]) if "--port" in sys.argv else 19530


def connect(request, context):
    print(f"Connect from {context.peer()}", flush=True)
    return b""


class Handler(grpc.GenericRpcHandler):
    def service(self, handler_call_details):
        # Without serializers the request and the answer stay raw bytes; None means UNIMPLEMENTED.
        if handler_call_details.method == CONNECT:
            return grpc.unary_unary_rpc_method_handler(connect)
        return None


if __name__ == "__main__":
    server = grpc.server(futures.ThreadPoolExecutor(max_workers=4), handlers=[Handler()])
    server.add_insecure_port(f"127.0.0.1:{PORT}")
    server.start()
    print(f"listening on 127.0.0.1:{PORT}", flush=True)
    server.wait_for_termination()
