/*
 * Holds the protobuf file descriptor for the request, result and metadata messages, and builds it
 * once, when the class loads, along with a descriptor and a reflection accessor table for each
 * message type. The static block parses the embedded serialized descriptor first, then picks the
 * top-level message types by position and the map entry type from inside the metadata message. The
 * class cannot be instantiated and registers no extensions.
 */
package com.lanvenia.snail.ai.common.grpc.auto;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

public final class SnailAiGrpcService {

    static final Descriptors.Descriptor
            internal_static_GrpcSnailAiRequest_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_GrpcSnailAiRequest_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_GrpcSnailAiResult_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_GrpcSnailAiResult_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_Metadata_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_Metadata_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_Metadata_HeadersEntry_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_Metadata_HeadersEntry_fieldAccessorTable;
    /**
     * Set only by the static block and read through getDescriptor, which other members of this
     * class call while that block is still running.
     */
    private static Descriptors.FileDescriptor descriptor;

    static {
        // Parses the embedded serialized descriptor; the empty array means it depends on no other
        // descriptor files, and a malformed string would make class initialization fail.
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(
                new String[]{
                        "\n\033snail_ai_grpc_service.proto\"N\n\022GrpcSn" +
                                "ailAiRequest\022\r\n\005reqId\030\001 \001(\003\022\033\n\010metadata\030" +
                                "\002 \001(\0132\t.Metadata\022\014\n\004body\030\003 \001(\t\"Q\n\021GrpcS" +
                                "nailAiResult\022\r\n\005reqId\030\001 \001(\003\022\016\n\006status\030\002 " +
                                "\001(\005\022\017\n\007message\030\003 \001(\t\022\014\n\004data\030\004 \001(\t\"p\n\010Me" +
                                "tadata\022\013\n\003uri\030\003 \001(\t\022\'\n\007headers\030\007 \003(\0132\026.Me" +
                                "tadata.HeadersEntry\032.\n\014HeadersEntry\022\013\n\003ke" +
                                "y\030\001 \001(\t\022\r\n\005value\030\002 \001(\t:\0028\001B*\n&com.lanvenia" +
                                ".snail.ai.common.grpc.autoP\001b\006proto3"
                }, new Descriptors.FileDescriptor[]{
                });
        // Message types are taken in declaration order, so indexes 0, 1 and 2 must match the order
        // of the messages in the descriptor, or each field would get the wrong type.
        internal_static_GrpcSnailAiRequest_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // Accessor names are the camel-case field names, listed in field order, which the
        // reflection API uses to find the matching getters and setters.
        internal_static_GrpcSnailAiRequest_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_GrpcSnailAiRequest_descriptor,
                new String[]{"ReqId", "Metadata", "Body",});
        internal_static_GrpcSnailAiResult_descriptor =
                getDescriptor().getMessageTypes().get(1);
        internal_static_GrpcSnailAiResult_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_GrpcSnailAiResult_descriptor,
                new String[]{"ReqId", "Status", "Message", "Data",});
        internal_static_Metadata_descriptor =
                getDescriptor().getMessageTypes().get(2);
        internal_static_Metadata_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_Metadata_descriptor,
                new String[]{"Uri", "Headers",});
        // The header entry type is nested inside the message at index 2, so it comes from that
        // descriptor's nested types and not the file's top-level list; its two fields, Key and
        // Value, are the shape protobuf uses for map entries.
        internal_static_Metadata_HeadersEntry_descriptor =
                internal_static_Metadata_descriptor.getNestedTypes().get(0);
        internal_static_Metadata_HeadersEntry_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_Metadata_HeadersEntry_descriptor,
                new String[]{"Key", "Value",});
    }

    private SnailAiGrpcService() {
    }

    /**
     * No extensions are declared, so this does nothing.
     */
    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    /**
     * The cast selects the lite overload, so both overloads share one empty body; without it the
     * call would recurse into this method.
     */
    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        registerAllExtensions(
                (ExtensionRegistryLite) registry);
    }

    /**
     * Returns the descriptor built in the static block; it is never reassigned afterwards.
     */
    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

}
