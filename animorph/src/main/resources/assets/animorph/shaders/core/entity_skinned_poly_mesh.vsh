#version 430

#moj_import <light.glsl>
#moj_import <fog.glsl>

// GPU-skinned, instanced poly mesh. Binding 0 holds each vertex's four joints and weights in the
// buffer's vertex order; binding 1 each instance's transform and colour (light already
// multiplied in); binding 2 the bone palettes, JointCount matrices per instance, one after the
// other. A vertex moves by the weighted sum of its joints' matrices divided by the total weight;
// a vertex without weight stays in its rest position.
in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV1;
in ivec2 UV2;
in vec3 Normal;

uniform sampler2D Sampler1;
uniform sampler2D Sampler2;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform int FogShape;
uniform vec3 Light0_Direction;
uniform vec3 Light1_Direction;
uniform float Emissive;
uniform float Shaded;
uniform int JointCount;

struct SkinVertex {
    ivec4 joints;
    vec4 weights;
};

struct Instance {
    mat4 transform;
    vec4 color;
};

layout(std430, binding = 0) readonly buffer Skin {
    SkinVertex skin[];
};

layout(std430, binding = 1) readonly buffer Instances {
    Instance instances[];
};

layout(std430, binding = 2) readonly buffer Bones {
    mat4 bones[];
};

out float vertexDistance;
out vec4 vertexColor;
out vec4 lightMapColor;
out vec4 overlayColor;
out vec2 texCoord0;

void main() {
    SkinVertex vertex = skin[gl_VertexID];
    Instance instance = instances[gl_InstanceID];
    int palette = gl_InstanceID * JointCount;

    float totalWeight = vertex.weights.x + vertex.weights.y + vertex.weights.z + vertex.weights.w;
    mat4 skinning = mat4(1.0);
    if (totalWeight > 0.0) {
        skinning = (vertex.weights.x * bones[palette + vertex.joints.x]
                  + vertex.weights.y * bones[palette + vertex.joints.y]
                  + vertex.weights.z * bones[palette + vertex.joints.z]
                  + vertex.weights.w * bones[palette + vertex.joints.w]) / totalWeight;
    }

    // As on the CPU path: X flipped into Bedrock space, skinned, flipped back, scaled by 1/16.
    vec4 skinned = skinning * vec4(-Position.x, Position.y, Position.z, 1.0);
    vec4 position = instance.transform * vec4(-skinned.x / 16.0, skinned.y / 16.0, skinned.z / 16.0, 1.0);
    gl_Position = ProjMat * ModelViewMat * position;

    vec4 color = Color * instance.color;
    vec3 normal = normalize(mat3(instance.transform) * mat3(skinning) * Normal);
    bool shade = Shaded > 0.5 && Emissive < 0.5;
    vertexColor = shade ? minecraft_mix_light(Light0_Direction, Light1_Direction, normal, color) : color;
    vertexDistance = fog_distance(position.xyz, FogShape);
    lightMapColor = texelFetch(Sampler2, UV2 / 16, 0);
    overlayColor = texelFetch(Sampler1, UV1, 0);
    texCoord0 = UV0;
}
